// Stand-in for the game's API server, which is not rebuilt here. It serves the path of the URLs in
// OAuthRequestTask over HTTPS on port 443 of this machine (stubs/hosts, given as -Djdk.net.hosts.file,
// points both host names at 127.0.0.1), with the key and trust that the JVM's javax.net.ssl settings
// give, keeps what each request sent and answers 200 with a JSON body.
package gameserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer
{
	public static final String PATH = "/api/mobile/apiRequest.php";

	/** What one request sent: its host, JSON method and params, and Authorization header. */
	public static class Request
	{
		public final String host;
		public final String method;
		public final JSONObject params;
		public final String authorization;

		Request(String host, String method, JSONObject params, String authorization)
		{
			this.host = host;
			this.method = method;
			this.params = params;
			this.authorization = authorization;
		}

		@Override
		public String toString()
		{
			return host + " " + method + " " + params + "\n  Authorization: " + authorization;
		}
	}

	private final HttpsServer m_Server;
	private final List<Request> m_Requests = new CopyOnWriteArrayList<Request>();

	public GameServer() throws IOException
	{
		m_Server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		try
		{
			m_Server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
		m_Server.createContext(PATH, exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int status = 200;
			String answer;
			try
			{
				JSONObject request = new JSONObject(body);
				String method = request.getString("method");
				m_Requests.add(new Request(exchange.getRequestHeaders().getFirst("Host"), method,
						request.getJSONObject("params"), exchange.getRequestHeaders().getFirst("Authorization")));
				answer = new JSONObject().put("version", "1.0").put("type", "json").put("method", method)
						.put("params", new JSONObject().put("returnCode", "0")).toString();
			}
			catch (JSONException e)
			{
				status = 400;
				answer = new JSONObject().toString();
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(bytes);
			}
		});
		m_Server.start();
	}

	public List<Request> getRequests()
	{
		return m_Requests;
	}

	public void stop()
	{
		m_Server.stop(0);
	}
}
