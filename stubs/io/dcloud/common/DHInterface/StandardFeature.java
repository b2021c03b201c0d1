// Stand-in for the DCloud HTML5+ host (io.dcloud): the base of a plug-in; the host creates one per feature of
// assets/data/dcloud_properties.xml and calls its methods with the page and their arguments.
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
