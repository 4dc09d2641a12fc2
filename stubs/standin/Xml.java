// Stand-in helper: the little XML text handling the plug and cloud stand-ins need (no parser library).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Xml {

    private static final Pattern CHILD = Pattern.compile(
            "<([A-Za-z_][\\w.:-]*)[^>]*?(/>|>(.*?)</\\1\\s*>)", Pattern.DOTALL);

    private Xml() {
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    static String unescape(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            if (end < 0) {
                out.append(c);
                i++;
                continue;
            }
            String entity = text.substring(i + 1, end);
            if (entity.equals("amp")) out.append('&');
            else if (entity.equals("lt")) out.append('<');
            else if (entity.equals("gt")) out.append('>');
            else if (entity.equals("quot")) out.append('"');
            else if (entity.equals("apos")) out.append('\'');
            else if (entity.startsWith("#x")) out.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
            else if (entity.startsWith("#")) out.appendCodePoint(Integer.parseInt(entity.substring(1)));
            else out.append('&').append(entity).append(';');
            i = end + 1;
        }
        return out.toString();
    }

    /** Text of the first element with this local name (any prefix), unescaped; null when absent. */
    static String value(String xml, String localName) {
        String inner = inner(xml, localName);
        return inner == null ? null : text(inner).trim();
    }

    /** Raw content of the first element with this local name (any prefix); "" for an empty element. */
    static String inner(String xml, String localName) {
        if (xml == null) {
            return null;
        }
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + Pattern.quote(localName) + "(?:\\s[^>]*?)?(/>|>(.*?)</(?:[\\w.-]+:)?"
                + Pattern.quote(localName) + "\\s*>)", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            return null;
        }
        return m.group(2) == null ? "" : m.group(2);
    }

    /** Direct child elements of a fragment, by local name, in order, values unescaped. */
    static Map<String, String> children(String fragment) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        Matcher m = CHILD.matcher(fragment);
        while (m.find()) {
            String name = m.group(1);
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
            String value = m.group(3) == null ? "" : text(m.group(3));
            if (!result.containsKey(name)) {
                result.put(name, value);
            }
        }
        return result;
    }

    /** Element content as text: a CDATA section's content as is, else the content unescaped. */
    static String text(String content) {
        String trimmed = content.trim();
        if (trimmed.startsWith("<![CDATA[") && trimmed.endsWith("]]>")) {
            return trimmed.substring(9, trimmed.length() - 3);
        }
        return unescape(content);
    }
}
