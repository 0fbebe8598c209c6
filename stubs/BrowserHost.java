/*
 * Stand-in for the desktop browser that loads the bridge (the real host can't be had here).
 * It does the browser's part and no more: BrowserHost <className> <arg>... calls that class's
 * public static String main(String[]) with the args and prints the String it returns.
 */
import java.lang.reflect.Method;
import java.util.Arrays;

public class BrowserHost {

    public static void main(String[] args) throws Exception {
        Method main = Class.forName(args[0]).getMethod("main", String[].class);
        System.out.println(main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length)));
    }
}
