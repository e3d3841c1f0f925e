/*
 * Under Robolectric these replace the three JNI callbacks; content or headers passed as null are
 * recorded as null.
 */
package standin.engine;

import com.king.hooks.HttpHeaders;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Engine stand-in: HttpTaskHandle's natives. Content is recorded as UTF-8 text and headers as
 * "key: value" lines; each call answers 0.
 */
@Implements(className = "com.king.hooks.HttpTaskHandle")
public class ShadowHttpTaskHandle {
	@Implementation
	protected int OnResponseJNI(byte[] content, int resultcode, int statusCode, HttpHeaders.HeaderEntry[] headers,
			long instance, long taskInstance) {
		List<String> lines = null;
		if (headers != null) {
			lines = new ArrayList<String>();
			for (HttpHeaders.HeaderEntry header : headers) {
				lines.add(header.GetKey() + ": " + header.GetValue());
			}
		}
		Engine.record("HttpTaskHandle.OnResponseJNI", text(content), resultcode, statusCode, lines, instance, taskInstance);
		return 0;
	}

	@Implementation
	protected int OnProgressJNI(int downloadLength, int contentLength, byte[] content, long instance, long taskInstance) {
		Engine.record("HttpTaskHandle.OnProgressJNI", downloadLength, contentLength, text(content), instance, taskInstance);
		return 0;
	}

	@Implementation
	protected int OnCancelJNI(long instance, long taskInstance) {
		Engine.record("HttpTaskHandle.OnCancelJNI", instance, taskInstance);
		return 0;
	}

	private static String text(byte[] content) {
		return content == null ? null : new String(content, StandardCharsets.UTF_8);
	}
}
