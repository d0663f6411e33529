/*
 * Writes agent log lines asynchronously. Callers format a line with timestamp, thread and calling
 * location, then put it on a bounded queue. A daemon thread drains the queue into agent.log in the
 * agent's log directory while LogState.running stays true. refresh flushes whatever is queued at
 * once. Lines are appended in batches of up to ten, and formatting and I/O failures are swallowed
 * so logging never throws into its caller.
 */
package cn.nornerio.iast.agent.support;

import cn.nornerio.iast.agent.AgentHome;
import cn.nornerio.iast.thirdparty.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 日志记录器
 * <p>
 * 1. 日志文件控制 2. 日志不影响用户使用
 *
 */
public final class VulLogger {

    /**
     * Bounded at 100000 lines, and put blocks while it is full.
     */
    private static final BlockingQueue<String> queue = new ArrayBlockingQueue<String>(100000);

    private static final File logFile;

    static {
        File rootDir = AgentHome.logDir();
        logFile = new File(rootDir, "agent.log");

        // The loop ends once LogState.running turns false, and lines queued after that stay in the
        // queue until refresh is called.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (LogState.running) {
                    // Waits up to a second for a line, so the thread sleeps while there are none.
                    drainQueue(1000);
                }
            }
        });
        t.setName("vul-log-thread");
        // A daemon thread, so a pending drain does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * 输出信息
     *
     * @param message
     */
    public static synchronized void info(String message) {
        try {
            // 加入到队列中去
            String msg = formatLine(message);
            queue.put(msg);
        } catch (Throwable t) {
            // just do nothing
        }
    }

    /**
     * 写异常栈
     *
     * @param e
     */
    public static synchronized void error(Throwable e) {
        try {
            // 加入到队列中去
            String msg = formatLine(AgentUtils.stackTraceToString(e));
            queue.put(msg);
        } catch (Throwable t) {
            // just do nothing
        }
    }

    /**
     * 写提示和异常栈
     *
     * @param message
     */
    public static synchronized void error(String message, Throwable e) {
        try {
            // 加入到队列中去
            String msg = formatLine(message + ", " + AgentUtils.stackTraceToString(e));
            queue.put(msg);
        } catch (Throwable t) {
            // just do nothing
        }
    }

    /**
     * 写日志到文件
     */
    public static synchronized void refresh() {
        // A zero wait makes it return at once when nothing is queued.
        drainQueue(0);
    }

    /**
     * Each formatted line already ends in \r\n, so lines are joined without a separator and
     * appended to the end of the file.
     */
    private static synchronized void writeLines(List<String> list) {
        try {
            if (logFile != null) {
                StringBuilder buf = new StringBuilder();
                for (String a : list) {
                    if (a != null) {
                        buf.append(a);
                    }
                }
                try {
                    FileUtils.write(logFile, buf.toString(), "utf-8", true);
                } catch (IOException ioe) {
                    // just do nothing
                }
            }
        } catch (Throwable e) {
            // just do nothing
        }
    }

    /**
     * Only the first poll waits up to waitMillis, and later polls return at once. A burst of 25
     * queued lines is therefore written as 10, 10 and 5.
     */
    private static void drainQueue(long waitMillis) {
        String str = null;
        List<String> list = new LinkedList<String>();
        try {
            str = queue.poll(waitMillis, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            // just do nothing
        }
        while (str != null) {
            list.add(str);
            if (list.size() >= 10) {
                writeLines(list);
                list.clear();
            }
            str = queue.poll();
        }
        if (!list.isEmpty()) {
            writeLines(list);
        }
    }

    /**
     * Index 0 is getStackTrace itself, 1 is formatLine and 2 the public logging method, so index 3
     * is the code that called VulLogger.
     */
    private static String formatLine(String message) {
        // 取调用方法的堆栈信息, 顺着栈向前回溯3个，能够取到正确的第一个调用VulLogger的类信息 Thread.dumpStack之类的操作可能导致堆栈变化
        StackTraceElement trace[] = Thread.currentThread().getStackTrace();
        StackTraceElement element;
        if (trace.length > 3) {
            element = trace[3];
        } else {
            // A trace too short for that position yields "[., line -1]" as the location.
            element = new StackTraceElement("", "", "", -1);
        }
        // A fresh formatter per call means no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String d = formatter.format(new Date());
        String threadName = Thread.currentThread().getName();
        String className = element.getClassName();
        // Only the last 70 characters are kept, so an 80-character class name loses its first 10.
        if (className.length() > 70) {
            className = className.substring(className.length() - 70);
        }
        String methodName = element.getMethodName();
        int lineNumber = element.getLineNumber();
        return String.format("[%s] [%s] [%s.%s, line %d] | %s\r\n", //
                d, threadName, className, methodName, lineNumber, message);
    }
}
