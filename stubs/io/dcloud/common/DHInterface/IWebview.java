// Stand-in for the DCloud HTML5+ host (io.dcloud): a web page, which runs the JavaScript it is handed.
package io.dcloud.common.DHInterface;

public interface IWebview {
    void evalJS(String js);
}
