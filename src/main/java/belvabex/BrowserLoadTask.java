/*
 * Loads a URL into the browser's engine, either directly or, when embedded, as an iframe inside a
 * generated page passed as content.
 */
package belvabex;

final class BrowserLoadTask
  implements Runnable
{
  private boolean embedded;
  private String url;
  private Browser browser;

  BrowserLoadTask(Browser browser, boolean embedded, String url)
  {
    this.browser = browser;
    this.embedded = embedded;
    this.url = url;
  }

  public final void run() {
    if (!this.embedded) {
      this.browser.eng.load(this.url);
    } else {
      // The iframe is absolutely positioned at full width and height with no border, so the framed
      // site fills the page.
      String html = new StringBuilder().append("<html>" +
        "<body>" +
        "<iframe src=\"").append(this.url)
        .append("\" seamless style=\"position:absolute;top:0;left:0;width:100%;height:100%;border:none;\"></iframe>")
        .append("</body>").append("</html>").toString();

      this.browser.eng.loadContent(html);
    }
  }
}
