/*
 * Stand-in for the host platform: loggers that write warnings and errors to standard error and
 * drop the rest.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            // Info messages are dropped in this stub, unlike the platform's logger, which records
            // them.
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message, Object... args) {
                System.err.println("WARN " + name + ": " + message);
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println("ERROR " + name + ": " + message);
                if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    System.err.println("  " + args[args.length - 1]);
                }
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println("ERROR " + name + ": " + message + " " + error);
            }

            @Override
            public void error(Throwable error) {
                System.err.println("ERROR " + name + ": " + error);
            }
        };
    }
}
