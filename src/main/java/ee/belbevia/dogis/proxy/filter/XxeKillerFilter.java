/*
 * Servlet filter that inspects request bodies and refuses any containing "<!" followed by 'D' or
 * 'E', as in a DOCTYPE or ENTITY declaration. The first bytes go into a pooled buffer. A body with
 * '<' near its start is read whole and scanned by hasXxe; anything else is scanned only as far as
 * the first full buffer. Passing requests reach the chain through a wrapper that replays the
 * buffered bytes and then the unread rest, so later readers see the whole body.
 */
package ee.belbevia.dogis.proxy.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.ArrayUtils;
import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Order(-90)
public class XxeKillerFilter extends OncePerRequestFilter {
	protected static final Logger LOGGER = LoggerFactory.getLogger(XxeKillerFilter.class);
	/**
	 * Reusable read buffers shared by all requests; the concurrent queue lets parallel requests
	 * each take a different array.
	 */
	protected static final ConcurrentLinkedQueue<byte[]> BUFFERS = new ConcurrentLinkedQueue<>();
	/**
	 * Shared body for requests whose stream ends at once: read always returns -1 and isFinished is
	 * true.
	 */
	protected static final ServletInputStream EMPTY_INPUTSTREAM = new ServletInputStream() {
		@Override
		public int read() throws IOException {
			return -1;
		}

		@Override
		public boolean isFinished() {
			return true;
		}

		@Override
		public boolean isReady() {
			return false;
		}

		@Override
		public void setReadListener(ReadListener listener) {
		}
	};
	protected static final BufferedReader EMPTY_READER = new BufferedReader(
			new InputStreamReader(EMPTY_INPUTSTREAM, StandardCharsets.ISO_8859_1), 1);

	@Override
	public void afterPropertiesSet() throws ServletException {
		super.afterPropertiesSet();
		LOGGER.info("XXE Killer Filter initiated");
	}

	@Override
	protected boolean shouldNotFilter(HttpServletRequest request)
			throws ServletException {
		// Returns true to skip the check: only POST, PUT and PATCH are inspected, and a request
		// with no content type is inspected too.
		switch (request.getMethod()) {
		case "POST":
		case "PUT":
		case "PATCH":
			String type = request.getContentType();
			// form submissions are passed through unchecked
			return type != null && (type.startsWith(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
					|| type.startsWith(MediaType.MULTIPART_FORM_DATA_VALUE));
		default:
			return true;
		}
	}

	@Override
	protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
			final FilterChain filterChain)
					throws ServletException, IOException {
		byte[] buff = pop();
		try {
			HttpServletRequest wrap = getWrap(request, buff);
			if (wrap == null) {
				// A matching body ends the request with status 418, and the chain is not called.
				response.sendError(HttpStatus.I_AM_A_TEAPOT.value(), "I hate XXE!");
			} else {
				filterChain.doFilter(wrap, response);
			}
		} finally {
			// The buffer goes back to the pool only after the chain has finished, because the
			// wrapped request reads the buffered bytes from it.
			push(buff);
		}

	}

	protected HttpServletRequest getWrap(HttpServletRequest request, byte[] buff) throws IOException {
		ServletInputStream in = request.getInputStream();
		if (in == null) return wrapNullInputStream(request);
		int first = in.read();
		if (first == -1) {
			return wrapEmptyInputStream(request);
		}
		// The single-byte read detects an empty body before any buffer work; the byte it returns
		// becomes the first buffered byte.
		buff[0] = (byte) first;
		int pos = 1;
		boolean eof = true;
		int len;
		// eof stays true only if the stream was drained here; after a break, the rest of the body
		// is left in the original stream.
		while ((len = in.read(buff, pos, buff.length - pos)) != -1) {
			pos += len;
			if (buff.length == pos) {
				// Checked each time the buffer fills: a 1024-byte body starting with "<?xml" has
				// '<' at 0, so the buffer grows to 2048 and reading goes on. A JSON body with no
				// '<' in its first 65 bytes stops here.
				int lt = ArrayUtils.indexOf(buff, (byte) '<');
				if (lt < 0 || lt > 64) { // not XML, see hasXxe
					eof = false;
					break;
				}
				// an XML body is looked at whole, as its DTD may follow a long prolog
				buff = Arrays.copyOf(buff, pos * 2);
			}
		}
		if (hasXxe(buff, pos)) {
			if (LOGGER.isWarnEnabled()) {
				// The body is decoded and HTML-encoded only when the warning will be written;
				// remote host, address and user are encoded the same way.
				String xml = new String(buff, 0, pos, StandardCharsets.UTF_8);
				LOGGER.warn("I hate XXE!\nHost:{} Aadress:{}\nUser:{}\n{}",
						Encode.forHtmlContent(request.getRemoteHost()),
						Encode.forHtmlContent(request.getRemoteAddr()),
						Encode.forHtmlContent(request.getRemoteUser()),
						Encode.forHtmlContent(xml));
			}
			return null;
		}
		// replay the inspected bytes, followed by the unread rest of the body
		ByteArrayInputStream bin = new ByteArrayInputStream(buff, 0, pos);
		InputStream newin = eof ? bin : new SequenceInputStream(bin, in);
		return getWrappedRequest(request, newin);
	}

	/**
	 * Scans the first len bytes with a small state machine: px is 1 after '<' and 2 after "<!". So
	 * "<!DOCTYPE" returns true at 'D', while "<!--" and "<![CDATA[" reset px to 0. Zero bytes are
	 * skipped, so markup in a two-byte encoding such as UTF-16 still matches. A body with no '<'
	 * up to index 64 returns false early.
	 */
	protected static boolean hasXxe(byte[] buff, int len) {
		boolean notxml = true;
		int px = 0;
		for (int i = 0; i < len; i++) {
			int ch = buff[i];
			if (ch == 0) continue;
			switch (px) { // automat, mis spetsiifilistele sümbolitele reageerib
			case 1: // "<" järel
				px = ch == '!' ? 2 : 0;
				break;
			case 2: // "<!", kas DTD vms
				if (ch == 'D' || ch == 'E') return true;
				px = 0;
				break;
			default:
				if (ch == '<') {
					notxml = false;
					px = 1;
				} else if (notxml && i > 64) {
					return false;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * The reader and the stream are created lazily and both draw on the same replayed stream, so
	 * whichever is read first consumes those bytes.
	 */
	protected HttpServletRequest getWrappedRequest(final HttpServletRequest request, final InputStream newin) {
		return new HttpServletRequestWrapper(request) {
			private BufferedReader reader;
			private ServletInputStream inputStream;

			@Override
			public BufferedReader getReader() throws IOException {
				if (reader == null) {
					reader = new BufferedReader(new InputStreamReader(newin, getCharacterEncoding()));
				}
				return reader;
			}

			@Override
			public ServletInputStream getInputStream() throws IOException {
				if (inputStream == null) {
					inputStream = new ServletInputStream() {
						private boolean end;

						@Override
						public int read() throws IOException {
							int b = newin.read();
							end = b == -1;
							return b;
						}

						@Override
						public void close() throws IOException {
							newin.close();
							super.close();
						}

						// Becomes true once a read has returned -1.
						public boolean isFinished() {
							return end;
						}

						@Override
						public boolean isReady() {
							return false;
						}

						@Override
						public void setReadListener(final ReadListener listener) {
						}
					};
				}
				return inputStream;
			}
		};
	}

	protected HttpServletRequest wrapEmptyInputStream(final HttpServletRequest request) {
		return new HttpServletRequestWrapper(request) {
			@Override
			public BufferedReader getReader() throws IOException {
				return EMPTY_READER;
			}

			@Override
			public ServletInputStream getInputStream() throws IOException {
				return EMPTY_INPUTSTREAM;
			}
		};
	}

	protected HttpServletRequest wrapNullInputStream(final HttpServletRequest request) {
		return new HttpServletRequestWrapper(request) {
			@Override
			public BufferedReader getReader() throws IOException {
				// the container gave no body stream
				return null;
			}

			@Override
			public ServletInputStream getInputStream() throws IOException {
				// the container gave no body stream
				return null;
			}
		};
	}

	/**
	 * Takes a pooled buffer or makes a new 1024-byte one; a buffer grown inside getWrap is a
	 * separate copy and never enters the pool.
	 */
	protected byte[] pop() {
		byte[] buffer = BUFFERS.poll();
		return buffer == null ? new byte[1024] : buffer;
	}

	protected void push(byte[] buffer) {
		BUFFERS.offer(buffer);
	}
}
