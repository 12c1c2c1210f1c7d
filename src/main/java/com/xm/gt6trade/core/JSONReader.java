/*
 * Splits a character stream into JSON objects separated by a blank line, the sequence "\r\n\r\n".
 * readNext() runs a four-state machine over single characters: each state records how much of the
 * separator has been seen, and a partial match that breaks off is written back into the buffer so
 * no text is lost. Bytes are decoded as GB2312.
 */
package com.xm.gt6trade.core;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONReader
{
    char[] mCachedText = new char[4096];

    private final BufferedReader mReader;

    public JSONReader(InputStream inputStream) throws UnsupportedEncodingException
    {
        mReader = new BufferedReader(new InputStreamReader(inputStream, "GB2312"));
    }

    public JSONObject readNext() throws IOException, JSONException
    {
        StringBuffer sb = new StringBuffer();
        int state = 0;

        while (true)
        {
            int ich = mReader.read();
            // End of stream throws even if a partial message is buffered, so unterminated text is
            // dropped.
            if (ich < 0)
                throw new EOFException("readNext got EOF");

            char ch = (char) ich;
            switch (state)
            {
                case 0:
                    if (ch == '\r')
                        state = 1;
                    else
                        sb.append(ch);
                    break;

                case 1:
                    if (ch == '\n')
                        state = 2;
                    else
                    {
                        state = 0;
                        sb.append("\r");
                        sb.append(ch);
                    }
                    break;

                case 2:
                    if (ch == '\r')
                        state = 3;
                    else
                    {
                        state = 0;
                        sb.append("\r\n");
                        sb.append(ch);
                    }
                    break;

                case 3:
                    if (ch == '\n')
                    {
                        state = 0;

                        // Trimming strips leftover line breaks; an empty or blank message, e.g.
                        // from "\r\n\r\n\r\n\r\n", is skipped and reading continues with a fresh
                        // buffer.
                        String text = sb.toString().trim();
                        if (text.length() > 0)
                            return new JSONObject(text);

                        sb = new StringBuffer();
                    }
                    else
                    {
                        // E.g. "a\r\n\rb" reaches this state at the second "\r", then puts back
                        // "\r\n\r" before "b", leaving "a\r\n\rb" in the buffer.
                        state = 0;
                        sb.append("\r\n\r");
                        sb.append(ch);
                    }
                    break;
            }
        }
    }
}
