// Stand-in for org.jpos.gl.Journal (miniGL), written from this project's callers.
package org.jpos.gl;

public class Journal {
    private Long id;
    private String name;
    private Account chart;

    public void setName(String name) { this.name = name; }
    public Account getChart() { return chart; }
    public void setChart(Account chart) { this.chart = chart; }
}
