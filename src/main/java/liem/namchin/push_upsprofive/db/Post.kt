/*
 * Room entity for the post table that is also Parcelable through @Parcelize, so one object can be
 * stored and also passed in Intents or Bundles. The type column holds the PostDao constants that
 * its queries filter on.
 */
package liem.namchin.push_upsprofive.db

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
@Entity(tableName = "post")
class Post(
    @PrimaryKey(autoGenerate = true)
    var id: Int,
    var one: Int,
    var two: Int,
    var three: Int,
    var four: Int,
    var five: Int,
    var total: Int,
    var total_togo: Int,
    var day: Int,
    var type: Int,
    var date_saved: Long,
    var note: String,
    var temp3: String
) : Parcelable {

  /**
   * Room ignores this constructor; it passes id 0, which autoGenerate treats as unset, so insert
   * assigns a new id.
   */
  @Ignore
  constructor(one: Int, two: Int, three: Int, four: Int, five: Int, total: Int, total_togo: Int, day: Int, type: Int, date_saved: Long, note: String, temp3: String) :
      this(0, one, two, three, four, five, total, total_togo, day, type, date_saved, note, temp3)
}
