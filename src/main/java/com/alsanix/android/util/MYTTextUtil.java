package com.alsanix.android.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;

import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * Utility methods for working with text.
 */
public class MYTTextUtil {

    /**
     * Html.TagHandler that renders nested ordered and unordered lists.
     */
    public static class UnorderedListTagHandler implements Html.TagHandler {

        // Custom tag names used in place of <ul> and <li>
        private static final String OL_TAG = "ol";
        /**
         * The names differ from ul and li so that Html.fromHtml passes these tags to this handler
         * and does not render its own lists.
         */
        private static final String UL_TAG = "ull";
        private static final String LI_TAG = "lii";

        // Indent values in pixels
        private static final int indent = 10;
        private static final int listItemIndent = indent*2;
        /**
         * This is used only to measure the bullet's leading margin. The spans actually applied are
         * created fresh in end().
         */
        private static final BulletSpan bullet = new BulletSpan(indent);

        /** List of tags that are opening and closing list tags */
        Stack<String> lists = new Stack<>();
        /** List of ol counters for keeping the numbers when nesting ol elements */
        Stack<Integer> olNextIndex = new Stack<>();

        /**
         * Replaces the default list tags with the custom tags handled here.
         * <p>
         * Call UnorderedListTagHandler.replaceDefaultTags(html) on the HTML before loading into an HTML.fromHtml() method.
         *
         * @param html with default tags
         * @return The HTML with any default <ul>/<li> replaced with <ull>/<lii> tags
         */
        public static String replaceDefaultTags(String html) {
            // This matches only lowercase tags with no attributes, so a tag like <li class="x"> or
            // <UL> keeps its default handling. A null html throws.
            return html
                    .replaceAll("<li>", "<" + LI_TAG + ">")
                    .replaceAll("</li>", "</" + LI_TAG + ">")
                    .replaceAll("<ul>", "<" + UL_TAG + ">")
                    .replaceAll("</ul>", "</" + UL_TAG + ">");
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase(UL_TAG)) {
                if(opening) {
                    lists.push(tag);
                } else {
                    // This pops without checking, so a closing tag with no opening tag throws
                    // EmptyStackException.
                    lists.pop();
                }
            } else if (tag.equalsIgnoreCase(OL_TAG)) {
                if(opening) {
                    lists.push(tag);
                    // Every ol gets its own counter starting at 1. It is pushed together with the
                    // list tag, so the two stacks stay the same depth for ol.
                    olNextIndex.push(1).toString();
                } else {
                    lists.pop();
                    olNextIndex.pop().toString();
                }
            } else if (tag.equalsIgnoreCase(LI_TAG)) {
                if(opening) {
                    // handle <li>
                    // Make sure each list item starts on a new line
                    if(output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    // This throws EmptyStackException if an item is not inside a ul or ol tag, for
                    // example raw HTML that was not passed through replaceDefaultTags.
                    String parentList = lists.peek();
                    if (parentList.equalsIgnoreCase(OL_TAG)) {
                        start(output, new Ol());
                        output.append(olNextIndex.peek().toString() + ". ");
                        // Each item moves the innermost ol counter on by one, so a nested ol
                        // counts on its own and the outer count picks up where it left off once
                        // the inner list closes.
                        olNextIndex.push(olNextIndex.pop() + 1);
                    } else if(parentList.equalsIgnoreCase(UL_TAG)) {
                        start(output, new Ul());
                    }
                } else {
                    // handle </li>
                    if (lists.peek().equalsIgnoreCase(UL_TAG)) {
                        if(output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                            output.append("\n");
                        }
                        // Nested BulletSpans increases distance between BULLET_SPAN and text, so we must prevent it.
                        int margin = indent;
                        if (lists.size() > 1) {
                            // A nested bullet span adds its own gap, so the bullet's leading
                            // margin is subtracted to keep the gap between the bullet and the text
                            // the same at every depth.
                            margin = indent - bullet.getLeadingMargin(true);
                            if(lists.size() > 2) {
                                // Account for the indents of the nested parent lists.
                                margin -= (lists.size() - 2) * listItemIndent;
                            }
                        }
                        // The outer indent grows by 20 px per level below the top. A list two deep
                        // gets a 20 px LeadingMarginSpan.Standard plus a bullet span.
                        end(output, Ul.class, new LeadingMarginSpan.Standard((lists.size() - 1) * listItemIndent), new BulletSpan(margin));
                    } else if(lists.peek().equalsIgnoreCase(OL_TAG)) {
                        // Unlike the ul branch, this has no length check, so it throws if the
                        // output is still empty when the item closes.
                        if(output.charAt(output.length() - 1) != '\n') {
                            output.append("\n");
                        }

                        // For a top-level ol this is 0 and for a list two deep it is 20. Deeper
                        // levels subtract back down to a single 20 px step, because the parent
                        // item spans already carry their own indent.
                        int margin = (lists.size() - 1) * listItemIndent;
                        if(lists.size() > 2) {
                            margin -= (lists.size() - 2) * listItemIndent;
                        }

                        end(output, Ol.class, new LeadingMarginSpan.Standard(margin));
                    }
                }
            } else if(opening) {
                // Any other tag is only logged. Its text is still added to the output with no
                // formatting.
                Log.d("TagHandler", "Found an unsupported tag " + tag);
            }
        }

        private static void start(Editable editable, Object tag) {
            int len = editable.length();
            // A zero-width SPAN_MARK_MARK span marks where the item starts. end() later turns it
            // into the real span over the item's text.
            editable.setSpan(tag, len, len, Spanned.SPAN_MARK_MARK);
        }

        private static void end(Editable editable, Class<?> tagClass, Object... tagAndTypes) {
            int len = editable.length();
            Object obj = getLast(editable, tagClass);
            int where = editable.getSpanStart(obj);
            editable.removeSpan(obj);
            // Empty items get no span, because a zero-length range would show nothing.
            if (where != len) {
                for(Object tag : tagAndTypes) {
                    editable.setSpan(tag, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        /**
         * The last span of the class found is taken as the innermost open item that has not yet
         * been closed.
         */
        private static Object getLast(Spanned text, Class<?> kind) {
            Object[] objs = text.getSpans(0, text.length(), kind);
            if (objs.length == 0) {
                return null;
            } else {
                return objs[objs.length - 1];
            }
        }

        private static class Ul { }

        private static class Ol { }

    }

}
