/*
 * Checks that parseQuery splits on & and then at the first =, trims a leading space off a key,
 * keeps empty values and drops parts without =.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.TreeMap;

import org.junit.Test;

public class UrlUtilTest {
	@Test
	public void parseQuerySplitsOnAmpersandThenOnTheFirstEquals() {
		assertEquals("{error=0, k=, msj=a=b}", new TreeMap<>(UrlUtil.parseQuery("error=0& msj=a=b&k=")).toString());
		assertEquals("{}", UrlUtil.parseQuery("sin pares").toString());
		assertEquals("{b=1, c=2}", new TreeMap<>(UrlUtil.parseQuery("a&b=1&c=2")).toString());
	}
}
