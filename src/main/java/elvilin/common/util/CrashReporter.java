package elvilin.common.util;

/**
 * Sends a crash report, then passes the exception on to the previous default handler, so the
 * normal crash behaviour still follows.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler
{
	final String mstrPackage;
	final int    mnVersionCode;
	final int    mnInstallId;
	
	final Thread.UncaughtExceptionHandler mUCE;
	
	public CrashReporter(Thread.UncaughtExceptionHandler uce, String strPackage, int nVersionCode, int nInstallId)
	{
		mstrPackage = strPackage;
		mnVersionCode = nVersionCode;
		mnInstallId = nInstallId;
		mUCE = uce;
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable ex)
	{
		// Sent from a thread of its own, as Android refuses network calls on the main thread, and
		// waited for before the crash goes on.
		Thread sender = new Thread()
		{
			@Override
			public void run()
			{
				VersionChecker.crash(mnInstallId, mstrPackage, mnVersionCode, ex);
			}
		};
		sender.start();
		try
		{
			sender.join();
		}
		catch (InterruptedException e)
		{
		}
		
		if (mUCE != null)
		{
			mUCE.uncaughtException(thread, ex);
		}
	}
}
