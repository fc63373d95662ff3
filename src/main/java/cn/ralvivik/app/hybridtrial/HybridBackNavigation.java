package cn.ralvivik.app.hybridtrial;

/** Page script for system back that returns "root", "handled", or "fallback". */
final class HybridBackNavigation {

  /**
   * Any page exception counts as handled, so native back then does nothing.
   */
  static final String SCRIPT =
      "(function(){try{var back=window.RalviVikAppBack;"
          + "if(back&&back.version===1)return back.handle()?'handled':'root';"
          + "return 'fallback';}catch(error){return 'handled';}})()";

  private HybridBackNavigation() {}
}
