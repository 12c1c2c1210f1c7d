// Stands in for Android's charset lookup, which finds the code's "GB-2312" as GB2312.
package stubs;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

public class GbCharsetProvider extends CharsetProvider {
    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String name) {
        return "GB-2312".equalsIgnoreCase(name) ? Charset.forName("GB2312") : null;
    }
}
