// Stand-in for the uni-mini-program runtime's open options: the page path and the data handed to
// the mini-program (the stand-in runs no pages).
package io.dcloud.feature.unimp.config;

import org.json.JSONObject;

public class UniMPOpenConfiguration {
  public String path;
  public JSONObject extraData;
}
