// Stand-in for the platform's thread pools: runs a task once on a new non-daemon thread of the given name.
package kd.bos.threads;

public class ThreadPools
{
	public static void executeOnce(String name, Runnable task)
	{
		Thread thread = new Thread(task, name);
		thread.setDaemon(false);
		thread.start();
	}
}
