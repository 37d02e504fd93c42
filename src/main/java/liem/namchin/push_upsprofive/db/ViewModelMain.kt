package liem.namchin.push_upsprofive.db

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ViewModelMain(application: Application) : AndroidViewModel(application) {

   private var postDao: PostDao
   private val executorService: ExecutorService // chia ra thêm 1 luồng để insert/fetch cho main không bị chậm

   init {
      // This view model uses only the first database file, never the second.
      postDao = PostsDatabase.getInstance(application)!!.postDao()
      // A single thread runs writes one by one in submission order, off the main thread.
      executorService = Executors.newSingleThreadExecutor()
   }

   fun insertPost(post: Post) {
      executorService.execute { postDao.insert(post) }
   }

   fun updatePost(post: Post) {
      executorService.execute { postDao.update(post) }
   }

   /**
    * Room runs LiveData queries on its own background thread, so reads need no executor.
    */
   fun queryID(id: Int): LiveData<Post> {
      return postDao.queryID(id)
   }

   fun getAllSaved(): LiveData<List<Post>> {
      return postDao.getAllSaved()// ko dùng đc 2b này trong executorService vì có trả kết quả
   }

   fun getAllDay(): LiveData<List<Post>> {
      return postDao.getAllDay()// ko dùng đc 2b này trong executorService vì có trả kết quả
   }

   fun getTraining(progressDate: Int): LiveData<Post> {
      return postDao.queryProgressDate(progressDate)// ko dùng đc 2b này trong executorService vì có trả kết quả
   }

   fun deleteAllTrain() {
      executorService.execute { postDao.deleteTrainAll() }
   }

   fun deletePost(post: Post) {
      executorService.execute { postDao.delete(post) }
   }

   // Writes already queued still run; the thread then ends.
   override fun onCleared() {
      executorService.shutdown()
   }
}
