/*
 * Drives ViewModelMain's stored posts directly on a fresh database. Each LiveData query is read
 * through until, which observes it and runs the main looper until its check passes.
 */
package liem.namchin.push_upsprofive

import liem.namchin.push_upsprofive.db.Post
import liem.namchin.push_upsprofive.db.ViewModelMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Only day, type, saved time and note vary; the other fields are fixed.
     */
    private fun post(day: Int, type: Int, saved: Long, note: String = "") = Post(1, 2, 3, 4, 5, 15, 30, day, type, saved, note, "")

    @Test
    fun sessionsAreStoredQueriedUpdatedAndDeleted() {
        freshDatabase()
        val model = ViewModelMain(app)
        model.insertPost(post(2, 10, 0))
        model.insertPost(post(1, 10, 0))
        model.insertPost(post(7, 30, 1000, "older"))
        model.insertPost(post(8, 30, 2000, "newer"))
        // The two posts of type 10 come back by day, 1 before 2, and the two of type 30 come back
        // newest saved first.
        assertEquals(listOf(1, 2), model.getAllDay().until { it?.size == 2 }!!.map { it.day })
        val saved = model.getAllSaved().until { it?.size == 2 }!!
        assertEquals(listOf("newer", "older"), saved.map { it.note })
        assertEquals(2, model.getTraining(2).until { it != null }!!.day)
        assertEquals(null, model.getTraining(3).until { true })

        saved[0].note = "edited"
        model.updatePost(saved[0])
        model.queryID(saved[0].id).until { it?.note == "edited" }
        model.deletePost(saved[1])
        model.getAllSaved().until { it?.size == 1 }
        // Clearing the training days leaves the edited saved post in place.
        model.deleteAllTrain()
        model.getAllDay().until { it?.isEmpty() == true }
        assertEquals("edited", model.getAllSaved().until { it?.size == 1 }!![0].note)
    }
}
