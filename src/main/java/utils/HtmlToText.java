/*
 * Turns a small fixed set of HTML tags into plain text: formatting tags are removed, heading ends,
 * list tags and <br> become line breaks, and list items become " * " bullets.
 */
package utils;

public abstract class HtmlToText {

  /**
   * Only the exact spellings listed are handled, so lowercase <ul> or tags with attributes stay in
   * the text. The double-space collapse runs before <br> is replaced.
   */
  public static String removeTags(String src) {
    StringBuffer sb = new StringBuffer(src);

    StringUtils.remove(sb, "<html>");
    StringUtils.remove(sb, "<body>");
    StringUtils.remove(sb, "<h1>");
    StringUtils.remove(sb, "<center>");
    StringUtils.remove(sb, "</center>");
    StringUtils.replace(sb, "</h1>", "\n");
    StringUtils.remove(sb, "<i>");
    StringUtils.remove(sb, "</i>");
    StringUtils.remove(sb, "<b>");
    StringUtils.remove(sb, "</b>");
    StringUtils.remove(sb, "<u>");
    StringUtils.remove(sb, "</u>");
    StringUtils.remove(sb, "</body>");
    StringUtils.remove(sb, "</html>");
    StringUtils.replace(sb, "<UL>", "\n");
    StringUtils.replace(sb, "<LI>", " * ");
    StringUtils.replace(sb, "</LI>", "\n");
    StringUtils.replace(sb, "</UL>", "\n");
    StringUtils.replace(sb, "  ", " ");
    StringUtils.replace(sb, "<br>", "\n");

    return sb.toString();
  }


}
