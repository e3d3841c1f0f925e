/*
 * Checks that JsonParser.parse fills the public fields of a plain class from JSON, including an
 * enum by name and a list of strings. It also checks that serialize with TokenMetaData produces
 * text that parse reads back. Bad JSON, an unknown enum name and serializing an empty Token each
 * give null.
 */
package com.king.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {
	public enum Kind { FACEBOOK, GOOGLE }

	public static class Token {
		public String token;
		public Kind kind;
		public List<String> scopes;
		/**
		 * The field is transient, so the JSON's "cached":"x" is ignored and the initializer's
		 * "kept" survives parse.
		 */
		public transient String cached = "kept";
	}

	@Test
	public void parseFillsFieldsAndSerializeRoundTrips() {
		Token token = JsonParser.parse(Token.class, "{\"token\":\"t1\",\"kind\":\"GOOGLE\",\"scopes\":[\"a\",\"b\"],\"cached\":\"x\"}");
		assertEquals("t1", token.token);
		assertEquals(Kind.GOOGLE, token.kind);
		assertEquals(Arrays.asList("a", "b"), token.scopes);
		assertEquals("kept", token.cached);

		Token again = JsonParser.parse(Token.class, JsonParser.serialize(TokenMetaData.class, token));
		assertEquals("t1", again.token);
		assertEquals(Kind.GOOGLE, again.kind);
		assertEquals(Arrays.asList("a", "b"), again.scopes);
	}

	@Test
	public void badInputGivesNull() {
		assertNull(JsonParser.parse(Token.class, "{not json"));
		assertNull(JsonParser.parse(Token.class, "{\"kind\":\"OTHER\"}"));
		assertNull(JsonParser.serialize(TokenMetaData.class, new Token()));
	}
}
