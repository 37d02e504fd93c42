/*
 * Room DAO for the post table. Queries return LiveData, which Room runs off the main thread and
 * re-emits when the table changes. Writes are blocking calls, so they must run on a background
 * thread. Rows are split by type: training rows and user-saved rows.
 */
package liem.namchin.push_upsprofive.db

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

@Dao
   interface PostDao {

   companion object {
      /**
       * Spliced into query strings at compile time, so they must stay const.
       */
      const val type_training = 10
      const val type_user_saved = 30

      const val DbFileName = "posts.db"// tên database, bảng là table name của class Post
      const val DbFileName2 = "posts2.db"// tên database 2
   }

   @Query("SELECT * FROM post WHERE id = :id")
   fun queryID(id: Int): LiveData<Post>

   /**
    * REPLACE overwrites an existing row with the same id instead of failing.
    */
   @Insert(onConflict = OnConflictStrategy.REPLACE)
   fun insert(post: Post)

   @Update
   fun update(post: Post)

   @Delete
   fun delete(post: Post)

   @Query("SELECT * FROM post WHERE type = $type_user_saved ORDER BY date_saved DESC")
   fun getAllSaved(): LiveData<List<Post>>

   @Query("SELECT * FROM post WHERE type = $type_training ORDER BY day ASC")
   fun getAllDay(): LiveData<List<Post>>

   /**
    * Emits null when no training row has that day; if several match, one of them is emitted.
    */
   @Query("SELECT * FROM post WHERE type = $type_training AND day = :progressDate")
   fun queryProgressDate(progressDate: Int): LiveData<Post>

   /**
    * Deletes only training rows; user-saved rows remain.
    */
   @Query("DELETE FROM post WHERE type = $type_training")
   fun deleteTrainAll()

}
