// Minimal JSON reader/writer for the stand-in server (objects -> Obj, arrays -> List, numbers -> BigDecimal).
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	/** A JSON object, with getters that give null for a missing or mistyped value. */
	static final class Obj extends LinkedHashMap<String, Object> {
		Obj() {
		}

		Obj(Map<String, Object> m) {
			super(m);
		}

		Obj with(String k, Object v) {
			put(k, v);
			return this;
		}

		Obj o(String k) {
			return get(k) instanceof Obj ? (Obj) get(k) : null;
		}

		String s(String k) {
			return get(k) == null ? null : String.valueOf(get(k));
		}
	}

	/** The JSON object in s, or null when s is null or no object. */
	static Obj obj(String s) {
		Object o = s == null ? null : parse(s);
		return o instanceof Obj ? (Obj) o : null;
	}

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String s) {
		Json j = new Json(s);
		Object v = j.value();
		j.ws();
		if (j.i != s.length()) {
			throw j.err("end");
		}
		return v;
	}

	private void ws() {
		while (i < s.length() && s.charAt(i) <= ' ') {
			i++;
		}
	}

	private IllegalArgumentException err(String what) {
		return new IllegalArgumentException("JSON: " + what + " expected at " + i);
	}

	private char next() {
		ws();
		return s.charAt(i++);
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			Obj m = new Obj();
			if (next() == '}') {
				return m;
			}
			i--;
			do {
				if (next() != '"') {
					throw err("key");
				}
				String k = str();
				if (next() != ':') {
					throw err("':'");
				}
				m.put(k, value());
			} while ((c = next()) == ',');
			if (c != '}') {
				throw err("'}'");
			}
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			if (next() == ']') {
				return l;
			}
			i--;
			do {
				l.add(value());
			} while ((c = next()) == ',');
			if (c != ']') {
				throw err("']'");
			}
			return l;
		}
		if (c == '"') {
			return str();
		}
		i--;
		for (String w : new String[] { "true", "false", "null" }) {
			if (s.startsWith(w, i)) {
				i += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		}
		int st = i;
		// These characters are taken in any order and handed to BigDecimal, which also accepts a
		// leading plus sign that JSON does not allow.
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		return new BigDecimal(s.substring(st, i));
	}

	private String str() {
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c == '\\') {
				c = s.charAt(i++);
				// Any escaped character other than b, f, n, r, t or u is kept as itself, so
				// escapes that the JSON standard does not define are read too.
				int k = "bfnrt".indexOf(c);
				if (k >= 0) {
					c = "\b\f\n\r\t".charAt(k);
				} else if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
					i += 4;
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(b.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
			}
			return b.append('}').toString();
		}
		if (o instanceof List) {
			b.append('[');
			for (Object e : (List<?>) o) {
				b.append(b.length() > 1 ? "," : "").append(write(e));
			}
			return b.append(']').toString();
		}
		if (!(o instanceof String)) {
			return String.valueOf(o);
		}
		b.append('"');
		for (char c : ((String) o).toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < ' ') {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}
}
