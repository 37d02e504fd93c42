/*
 * Provides two Room databases with the same schema in separate files, each held in its own lazily
 * created static reference. Callers get a database from getInstance or getInstance2 and reach the
 * table through postDao. After destroyInstance or destroyInstance2 clears a reference, the next
 * get call builds a new database.
 */
package liem.namchin.push_upsprofive.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

/**
 * Version 1 with no migrations, and no schema file is exported.
 */
@Database(entities = [Post::class], version = 1, exportSchema = false)

abstract class PostsDatabase : RoomDatabase() {

   companion object {

      private var INSTANCE: PostsDatabase? = null
      private var INSTANCE2: PostsDatabase? = null

      /**
       * Uses the application context so the cached database holds no Activity.
       */
      fun getInstance(context: Context): PostsDatabase? {
         if (INSTANCE == null) {
            synchronized(PostsDatabase::class) {
               INSTANCE = Room.databaseBuilder(context.applicationContext, PostsDatabase::class.java, PostDao.DbFileName)
                   .build()
            }
         }
         return INSTANCE
      }

      fun getInstance2(context: Context): PostsDatabase? {
         if (INSTANCE2 == null) {
            synchronized(PostsDatabase::class) {
               INSTANCE2 = Room.databaseBuilder(context.applicationContext, PostsDatabase::class.java, PostDao.DbFileName2)
                   .build()
            }
         }
         return INSTANCE2
      }

      /**
       * Clears both references; destroyInstance2 clears only the second.
       */
      fun destroyInstance() {
         INSTANCE = null
         INSTANCE2 = null
      }

      fun destroyInstance2() {
         INSTANCE2 = null
      }
   }

   /**
    * Room generates the implementation of this DAO.
    */
   abstract fun postDao(): PostDao

}
