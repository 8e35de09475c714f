package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game center server (a game's sign-in service), at index.php with the func the
 * client names. A login (client id and secret; the first login of a client id records its secret)
 * makes a user and redirects to the token page's JSON; the clan page joins the user to the posted
 * clan, or a clan of its own, and redirects to gamecenter://setclan. Every other func answers
 * {RES_CODE, RES_MESSAGE, ...} from the users, tokens, clans, payment totals and messages it keeps.
 */
public final class GameCenterServer implements HttpHandler
{
	private static final class User
	{
		String id;
		Clan clan;
		double paid;
	}

	private static final class Clan
	{
		String id;
		String name;
		double paid;
		List<String> messages = new ArrayList<String>();
	}

	private final Map<String, String> secrets = new HashMap<String, String>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final List<User> users = new ArrayList<User>();
	private final Map<String, Clan> clans = new HashMap<String, Clan>();

	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = StubServers.form(exchange);
		String func = form.get("func");
		String page = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/index.php?ctrl=oauth_api_controller&func=";
		if ("oauth_login".equals(func))
		{
			String clientId = form.get("client_id");
			if (secrets.containsKey(clientId) && !secrets.get(clientId).equals(form.get("client_secret")))
			{
				redirect(exchange, "gamecenter://erroroccured?result=401&message=" + URLEncoder.encode("wrong secret", "UTF-8"));
				return;
			}
			secrets.put(clientId, form.get("client_secret"));
			User user = new User();
			user.id = "user" + (users.size() + 1);
			users.add(user);
			String token = UUID.randomUUID().toString();
			tokens.put(token, user);
			redirect(exchange, page + "oauth_request_token&token=" + token);
			return;
		}

		User user = tokens.get(form.containsKey("token") ? form.get("token") : form.get("accesstoken"));
		JSONObject json = new JSONObject();
		try
		{
			if ("oauth_clan_change".equals(func))
			{
				if (user == null)
				{
					redirect(exchange, "gamecenter://setclan?result=401&message=" + URLEncoder.encode("invalid token", "UTF-8"));
					return;
				}
				String name = form.containsKey("clan") ? form.get("clan") : user.id + "_clan";
				if (!clans.containsKey(name))
				{
					Clan clan = new Clan();
					clan.id = String.valueOf(clans.size() + 1);
					clan.name = name;
					clans.put(name, clan);
				}
				user.clan = clans.get(name);
				redirect(exchange, "gamecenter://setclan?result=200&message=" + URLEncoder.encode(name, "UTF-8"));
				return;
			}
			if (user == null)
			{
				json.put("RES_CODE", 401).put("RES_MESSAGE", "invalid token");
			}
			else if ("oauth_request_token".equals(func))
			{
				json.put("RES_CODE", 200).put("ACCESS_TOKEN", form.get("token"));
			}
			else if ("oauth_logout".equals(func))
			{
				tokens.remove(form.get("accesstoken"));
				json.put("RES_CODE", 200);
			}
			else if ("oauth_payment_info".equals(func))
			{
				double price = Double.parseDouble(form.get("price"));
				user.paid += price;
				if (user.clan != null)
					user.clan.paid += price;
				json.put("RES_CODE", 200);
			}
			else if (user.clan == null)
			{
				json.put("RES_CODE", 800).put("RES_MESSAGE", "no clan");
			}
			else if ("oauth_user_info".equals(func))
			{
				json.put("RES_CODE", 200).put("USER_ID", user.id).put("CLAN_ID", user.clan.id).put("CLAN_NAME", user.clan.name);
			}
			else if ("oauth_group_message".equals(func))
			{
				user.clan.messages.add(form.get("type") + " " + user.id + ": " + form.get("message"));
				json.put("RES_CODE", 200).put("MESSAGE_COUNT", user.clan.messages.size());
			}
			else if ("oauth_clan_ranking".equals(func))
			{
				List<Object[]> rows = new ArrayList<Object[]>();
				for (Clan clan : clans.values())
					rows.add(new Object[] { clan.name, clan.paid });
				json.put("RES_CODE", 200).put("RANKING", ranking(rows, form));
			}
			else if ("oauth_top_ranking".equals(func))
			{
				List<Object[]> rows = new ArrayList<Object[]>();
				for (User each : users)
					rows.add(new Object[] { each.id, each.paid });
				json.put("RES_CODE", 200).put("RANKING", ranking(rows, form));
			}
			else
			{
				StubServers.reply(exchange, 404, "");
				return;
			}
		}
		catch (Exception e)
		{
			StubServers.reply(exchange, 400, "");
			return;
		}
		StubServers.reply(exchange, 200, json.toString());
	}

	/**
	 * Rows of name and score, highest score first, from offset up to limit rows.
	 */
	private static JSONArray ranking(List<Object[]> rows, Map<String, String> form) throws Exception
	{
		Collections.sort(rows, new Comparator<Object[]>()
		{
			public int compare(Object[] a, Object[] b)
			{
				return Double.compare((Double) b[1], (Double) a[1]);
			}
		});
		int offset = Integer.parseInt(form.get("offset"));
		int end = Math.min(rows.size(), offset + Integer.parseInt(form.get("limit")));
		JSONArray ranking = new JSONArray();
		for (int i = offset; i < end; i++)
		{
			ranking.put(new JSONObject().put("RANK", i + 1).put("NAME", rows.get(i)[0]).put("SCORE", rows.get(i)[1]));
		}
		return ranking;
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException
	{
		exchange.getResponseHeaders().set("Location", location);
		StubServers.reply(exchange, 302, "");
	}
}
