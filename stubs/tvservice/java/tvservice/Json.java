// Stand-in for the TV service: the plain JSON reader/writer the stand-in uses (JDK only, no library).
// Objects are LinkedHashMap<String,Object>, arrays ArrayList<Object>, numbers Long or Double.
package tvservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json
{
    private final String mText;
    private int mPos;

    private Json(String text)
    {
        mText = text;
    }

    static Object parse(String text)
    {
        Json json = new Json(text);
        Object value = json.value();
        json.skip();
        if (json.mPos != text.length())
        {
            throw json.error("end of text expected");
        }
        return value;
    }

    static String write(Object value)
    {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value)
    {
        if (value instanceof Map)
        {
            sb.append('{');
            String div = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
            {
                sb.append(div);
                write(sb, e.getKey().toString());
                sb.append(':');
                write(sb, e.getValue());
                div = ",";
            }
            sb.append('}');
        }
        else if (value instanceof List)
        {
            sb.append('[');
            String div = "";
            for (Object o : (List<?>) value)
            {
                sb.append(div);
                write(sb, o);
                div = ",";
            }
            sb.append(']');
        }
        else if (value instanceof String)
        {
            sb.append('"');
            for (char c : ((String) value).toCharArray())
            {
                if (c == '"' || c == '\\')
                {
                    sb.append('\\').append(c);
                }
                else if (c < 0x20)
                {
                    sb.append(String.format("\\u%04x", (int) c));
                }
                else
                {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
        else
        {
            sb.append(value);
        }
    }

    private Object value()
    {
        skip();
        if (mPos >= mText.length())
        {
            throw error("value expected");
        }
        char c = mText.charAt(mPos);
        if (c == '{')
        {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            mPos++;
            skip();
            if (peek('}'))
            {
                return map;
            }
            do
            {
                skip();
                String key = string();
                skip();
                expect(':');
                map.put(key, value());
                skip();
            }
            while (next(','));
            expect('}');
            return map;
        }
        if (c == '[')
        {
            List<Object> list = new ArrayList<Object>();
            mPos++;
            skip();
            if (peek(']'))
            {
                return list;
            }
            do
            {
                list.add(value());
                skip();
            }
            while (next(','));
            expect(']');
            return list;
        }
        if (c == '"')
        {
            return string();
        }
        for (String word : new String[] {"true", "false", "null"})
        {
            if (mText.startsWith(word, mPos))
            {
                mPos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = mPos;
        while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0)
        {
            mPos++;
        }
        String number = mText.substring(start, mPos);
        if (number.isEmpty())
        {
            throw error("value expected");
        }
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private String string()
    {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (mPos < mText.length() && mText.charAt(mPos) != '"')
        {
            char c = mText.charAt(mPos++);
            if (c == '\\')
            {
                char e = mText.charAt(mPos++);
                switch (e)
                {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16)); mPos += 4; break;
                    default: sb.append(e);
                }
            }
            else
            {
                sb.append(c);
            }
        }
        expect('"');
        return sb.toString();
    }

    private void skip()
    {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
        {
            mPos++;
        }
    }

    // consumes c when it is next
    private boolean peek(char c)
    {
        if (mPos < mText.length() && mText.charAt(mPos) == c)
        {
            mPos++;
            return true;
        }
        return false;
    }

    private boolean next(char c)
    {
        skip();
        return peek(c);
    }

    private void expect(char c)
    {
        if (!peek(c))
        {
            throw error("'" + c + "' expected");
        }
    }

    private IllegalArgumentException error(String message)
    {
        return new IllegalArgumentException("JSON: " + message + " at " + mPos);
    }
}
