/*
 * Immutable record of one finished round for the history list: its period, win text, drawn number
 * and a colour string.
 */
package fun.dalvelor.win;

public class Result {
    private final long period;
    private final String win;
    private final int number;
    /**
     * ResultAdapter passes this to Color.parseColor, so it must be a colour string that method
     * accepts.
     */
    private final String color;

    public Result(long period, String win, int number, String color) {
        this.period = period;
        this.win = win;
        this.number = number;
        this.color = color;
    }

    public int getNumber() {
        return number;
    }

    public long getPeriod() {
        return period;
    }

    public String getColor() {
        return color;
    }

    public String getWin() {
        return win;
    }
}
