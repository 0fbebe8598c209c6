/*
 * Entry point that only prints a fixed message to standard output.
 */
package almevia.psbc.teamsun.networkio;

/**
 * 主类
 */
public class Main {

    public static void main(String[] args) {
        System.out.println("主函数");
    }
}
