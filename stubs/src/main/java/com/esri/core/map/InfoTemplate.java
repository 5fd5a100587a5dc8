// Stand-in for ArcGIS Runtime for Android's InfoTemplate, which can't be had here: this app only
// passes it (or null) on to Graphic, so it has no members of its own.
package com.esri.core.map;

public class InfoTemplate {
}
