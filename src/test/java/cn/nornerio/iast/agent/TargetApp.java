/*
 * Entry point the child JVMs run; tests wait for its line.
 */
package cn.nornerio.iast.agent;

/**
 * The program the agent is loaded into: it prints one line, then sleeps for the seconds given.
 */
public final class TargetApp {

    public static void main(String[] args) throws InterruptedException {
        System.out.println("app main");
        // With no argument sleep(0) returns at once; a non-numeric argument throws
        // NumberFormatException.
        Thread.sleep(args.length > 0 ? Long.parseLong(args[0]) * 1000 : 0);
    }
}
