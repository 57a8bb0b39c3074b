// Stand-in for the dx risk SDK's per-app handle (com.dx.mobile.risk.RiskApp): gives a token.
package com.dx.mobile.risk;

public interface RiskApp {
  String getToken();
}
