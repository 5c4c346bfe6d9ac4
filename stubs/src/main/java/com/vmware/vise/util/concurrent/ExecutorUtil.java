/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ExecutorUtil {

   /** Runs the tasks on the executor and waits for all; results keep the tasks' order. */
   public static <T> List<TaskResult<T>> executeTasks(List<? extends Callable<T>> tasks,
         ExecutorService executor) throws InterruptedException {
      List<TaskResult<T>> results = new ArrayList<>();
      for (Future<T> future : executor.invokeAll(tasks)) {
         try {
            results.add(new TaskResult<T>(future.get()));
         } catch (ExecutionException e) {
            results.add(new TaskResult<T>(null));
         }
      }
      return results;
   }

   /** A task's result; null when the task failed. */
   public static class TaskResult<T> {
      private final T _result;

      TaskResult(T result) {
         _result = result;
      }

      public T getResult() {
         return _result;
      }
   }
}
