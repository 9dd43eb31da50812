package com.sellaza.tools;

import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

/**
 * Helpers for running code on the Swing event dispatch thread.
 */
public class EventThread {

        /**
         * Synchronous. Off the dispatch thread it waits through invokeAndWait, and on it the
         * runnable runs inline, because invokeAndWait throws when called from that thread.
         * Throwables are printed, not rethrown.
         */
        public static void runInEventThread(Runnable runnable) {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(runnable);
			}
			catch (Throwable e) {
				System.out.println("EventThread.runInEventThread("
						+ runnable + ") caught an exception");
				e.printStackTrace();
			}
		}
		else {
			try {
				runnable.run();
			}
			catch (Throwable e) {
				System.out
						.println("EventThread.runInEventThread-path2("
								+ runnable + ") caught an exception");
				e.printStackTrace();
			}
		}
	}

	/**
	 * This will call a no-argument method on a given object: Eg EventThread.callMethod(target, "methodName")
	 * This will trigger the method to be called on the event dispatch thread.
	 */
	public static void callMethod(Object targetObject, String methodName) {

		
		final Object target = targetObject;
		final String methodToCall = methodName;
		
		// Returns at once. getMethod finds only a public no-argument method, and lookup or call
		// failures are only printed.
		SwingUtilities.invokeLater(new Runnable(){

			public void run() {
				try {
					Class cls = target.getClass();
					Method method = cls.getMethod(methodToCall);
					method.invoke(target);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}});
	    
	}

	/**
	 * This will call a method on a given object: Eg EventThread.callMethod(target, "methodName", parameterToMethod)
	 * This will trigger the method to be called on the event dispatch thread.
	 */
	public static void callMethod(Object targetObject, String methodName, Object parameter) {

		final Object target = targetObject;
		final String methodToCall = methodName;
		final Object methodParam = parameter;
		
		SwingUtilities.invokeLater(new Runnable(){

			public void run() {
				try {
					Class cls = target.getClass();
					// Matches only a public method declared with exactly one Object parameter. A
					// method taking a String does not match.
					Method method = cls.getMethod(methodToCall, new Class[]{Object.class});
					method.invoke(target, new Object[] {methodParam});
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}});
	    
	}

	/**
	 * This will call a method on a given object: Eg EventThread.callMethod(target, "methodName", parameterToMethod, delay)
	 * This will trigger the method to be called on the event dispatch thread after a delay.
	 */
	public static void callMethod(final Object targetObject, final String methodName, final Object parameter, final int delayInMillis) {
		// Each call starts its own thread. An interrupted sleep ends early, and the call is still
		// queued.
		new Thread("EventThread-callMethod") {
			public void run() {
				try {
					Thread.sleep(delayInMillis);
				}
				catch (Exception e) {}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							Class cls = targetObject.getClass();
							Method method = cls.getMethod(methodName, new Class[] { Object.class });
							method.invoke(targetObject, new Object[] { parameter });
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}.start();
	}



}
