/*
 * Stands in for the game server the client's ZMTransactionManager talks to: the dispatcher that
 * takes the batched POST (headers, signedParams, transactions by sequence) and answers each
 * transaction by its sequence with the echoed authHash, plus current_user_key and server_time.
 * A plain HTTP server on loopback (port chosen at start) that keeps its state in memory: users
 * with keys, ids and tower codes, saved game states, neighbours and requests, message-centre
 * events, players to visit and waiting visitors, location check-ins, the product list, completed
 * purchase orders.
 * Point the client's ZGameServerHostname setting at what start() returns.
 */
package gameserver;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class GameServerStandIn {

	private static final String JSON_TYPE = "application/json";
	private static final String SUPPORT_PATH = "/support";
	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	/** A neighbour request older than this shows as timed out in the pending list. */
	private static final long REQUEST_TIMEOUT_SECONDS = 7 * 24 * 3600;

	/** Purchase state of a purchased order in the signed purchase data. */
	private static final int PURCHASE_STATE_PURCHASED = 0;

	// order codes, as ProcessIapTransaction names them
	private static final int STATUS_INVALID_PARAMS = 0;
	private static final int STATUS_ALREADY_EXISTS = 1;
	private static final int STATUS_RECEIPT_INVALID = 3;
	private static final int STATUS_NOT_A_PURCHASE = 5;
	private static final int STATUS_GRANTED = 6;

	// tower code request errors, as NeighborFromTowercodeContentView reads them
	private static final int TOWER_CODE_INVALID = 0;
	private static final int TOWER_CODE_ADD_ALREADY = 1;
	private static final int TOWER_CODE_NOT_FOUND = 2;

	/** Side of a check-in grid cell, in the client's units (69 to a degree). */
	private static final int CHECK_IN_GRID_SIZE = 10;
	/** A cell checked into stays used this long. */
	private static final long CHECK_IN_SECONDS = 24 * 3600;
	private static final int CHECK_IN_REWARD_COINS = 5;

	private static class User {
		long mZid;
		String mKey;
		String mTowerCode;
		String mUdid;
		String mFacebookId;
		String mGameState;
		int mStateCounter;
		String mStateDeviceId;
		String mStateDeviceName;
		long mStateTime;
		/**
		 * -1 marks a total not logged yet; saveCashLog and saveHeartsLog overwrite it.
		 */
		int mCash = -1;
		int mHearts = -1;
		String mDeviceToken;
		Set<Long> mNeighbors = new LinkedHashSet<Long>();
		Map<Long, Long> mRequestsSent = new LinkedHashMap<Long, Long>();	// to zid -> seconds
		Map<String, ObjectNode> mEvents = new LinkedHashMap<String, ObjectNode>();
		List<Long> mVisitors = new ArrayList<Long>();			// visited, not yet fetched
		Set<Long> mVisitorsFetched = new LinkedHashSet<Long>();	// fetched, not yet served
		List<double[]> mCheckIns = new ArrayList<double[]>();	// longitude, latitude, seconds
	}

	private final ObjectMapper mMapper = new ObjectMapper();
	private final Random mRandom = new Random();
	private final Map<Long, User> mUsers = new LinkedHashMap<Long, User>();
	private final Map<String, ObjectNode> mProducts = new LinkedHashMap<String, ObjectNode>();
	private final Map<String, Long> mOrders = new HashMap<String, Long>();	// order id -> buyer zid
	private final List<JsonNode> mStats = new ArrayList<JsonNode>();
	private final List<String> mCalls = new ArrayList<String>();
	private final Map<String, JsonNode> mLastParams = new HashMap<String, JsonNode>();
	private long mNextZid = 100001;
	private int mNextEvent = 1;
	private HttpServer mServer;
	private String mBaseUrl;
	private User mCaller;
	private String mSurveyLink;

	public GameServerStandIn() {
		mMapper.configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
		addProduct("cash10", 10, "0.99");
		addProduct("cash55", 55, "4.99");
		addProduct("cash120", 120, "9.99");
		addProduct("cash260", 260, "19.99");
	}

	/**
	 * Starts serving on 127.0.0.1 at a free port and returns the base URL (scheme, host and port)
	 * for the client's ZGameServerHostname, which the client follows with "/" + dispatch action.
	 */
	public synchronized String start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		mServer.start();
		mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
		return mBaseUrl;
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** Adds another player with a saved game state (tower.json text); returns its tower code. */
	public synchronized String addPlayer(String gameState) {
		User user = newUser(null);
		user.mGameState = gameState;
		user.mStateTime = now();
		return user.mTowerCode;
	}

	/** Adds another player as addPlayer does, signed in with the given Facebook id; returns its tower code. */
	public synchronized String addPlayer(String gameState, String facebookId) {
		String code = addPlayer(gameState);
		userWithCode(code).mFacebookId = facebookId;
		return code;
	}

	/** The functions answered so far ("Controller.function"), in the order they came. */
	public synchronized List<String> getCalls() {
		return new ArrayList<String>(mCalls);
	}

	/** The stats received so far, each {"statfunction":f,"data":[...]}. */
	public synchronized List<JsonNode> getStats() {
		return new ArrayList<JsonNode>(mStats);
	}

	/** The params of the last call of the given function ("Controller.function"), or null. */
	public synchronized JsonNode getLastParams(String function) {
		return mLastParams.get(function);
	}

	/** Hands out the given survey page ("zsurvey") with each session from now on. */
	public synchronized void setSurveyLink(String url) {
		mSurveyLink = url;
	}

	/** The player with the first tower code asks the second to be neighbours. */
	public synchronized void sendNeighborRequest(String fromTowerCode, String toTowerCode) {
		requestNeighbor(userWithCode(fromTowerCode), userWithCode(toTowerCode));
	}

	/** The player with the first tower code visits the tower of the second. */
	public synchronized void sendVisitor(String fromTowerCode, String toTowerCode) {
		visit(userWithCode(fromTowerCode), userWithCode(toTowerCode));
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				JsonNode body = mMapper.readTree(exchange.getRequestBody());
				send(exchange, 200, JSON_TYPE, mMapper.writeValueAsBytes(answer(body, query(exchange))));
			} else {
				send(exchange, 405, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			send(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private synchronized ObjectNode answer(JsonNode body, Map<String, String> query) {
		String facebookId = query.get("fb_id");
		JsonNode headers = body.path("headers");
		// Every request resolves to a player, a new one when nothing matches, so mCaller is never
		// null during the batch; the new key goes back as current_user_key, so the next request is
		// found by key.
		mCaller = findUser(headers.path("userKey").getTextValue(), facebookId, headers.path("udid").getTextValue());

		ObjectNode responses = mMapper.createObjectNode();
		Iterator<Map.Entry<String, JsonNode>> transactions = body.path("transactions").getFields();
		while (transactions.hasNext()) {
			Map.Entry<String, JsonNode> entry = transactions.next();
			JsonNode transaction = entry.getValue();
			ObjectNode result;
			mCalls.add(transaction.path("functionName").asText());
			mLastParams.put(transaction.path("functionName").asText(), transaction.path("params"));
			try {
				result = call(transaction.path("functionName").asText(), transaction.path("params"), facebookId);
			} catch (RuntimeException e) {
				result = error(String.valueOf(e));
			}
			result.put("authHash", transaction.path("authHash").getTextValue());
			responses.put(entry.getKey(), result);
		}

		ObjectNode answer = mMapper.createObjectNode();
		answer.put("responses", responses);
		answer.put("current_user_key", mCaller.mKey);
		answer.put("server_time", now());
		return answer;
	}

	/** One transaction: its result fields, or an error entry for a call the server refuses. */
	private ObjectNode call(String function, JsonNode params, String facebookId) {
		User me = mCaller;
		ObjectNode result = mMapper.createObjectNode();

		if ("UserSessionController.create".equals(function)) {
			if (params.path("associateFacebook").asBoolean() && facebookId != null
					&& me.mFacebookId == null && userWithFacebookId(facebookId) == null) {
				me.mFacebookId = facebookId;
			}
			result.put("towerCode", me.mTowerCode);
			result.put("azid", me.mZid);
			result.put("supportLink", supportLink(me));
			if (mSurveyLink != null) {
				result.put("zsurvey", mSurveyLink);
			}
			if (me.mFacebookId != null) {
				result.put("fbzid", String.valueOf(me.mZid));
			}
			// the last saved state, which the client compares with its own
			if (me.mGameState != null && me.mStateDeviceId != null) {
				result.put("deviceId", me.mStateDeviceId);
				result.put("serverCounter", me.mStateCounter);
				result.put("timestamp", me.mStateTime);
				result.put("deviceName", me.mStateDeviceName);
			}
		} else if ("MobileGameController.init".equals(function)) {
			// nothing is read from it
		} else if ("UserSessionController.getCSLink".equals(function)) {
			result.put("supportLink", supportLink(me));
		} else if ("StateController.saveGameState".equals(function)) {
			me.mGameState = params.path("gameState").getTextValue();
			me.mStateCounter = params.path("stateCounter").asInt();
			me.mStateDeviceId = params.path("deviceId").getTextValue();
			me.mStateDeviceName = params.path("deviceName").getTextValue();
			me.mStateTime = params.path("timestamp").asLong(now());
		} else if ("StateController.takeGameState".equals(function)) {
			if (me.mGameState == null) {
				return error("no saved game state");
			}
			result.put("gameState", me.mGameState);
		} else if ("UserController.saveCashLog".equals(function)) {
			me.mCash = params.path("cash").asInt();
		} else if ("UserController.saveHeartsLog".equals(function)) {
			me.mHearts = params.path("hearts").asInt();
		} else if ("UserController.getNeighbors".equals(function)) {
			ObjectNode neighbors = result.putObject("neighbors");
			for (Long zid : me.mNeighbors) {
				neighbors.put(String.valueOf(zid), friend(mUsers.get(zid)));
			}
		} else if ("UserController.getAppFriends".equals(function)) {
			// other players signed in with Facebook, not yet neighbours nor asked
			ObjectNode friends = result.putObject("appFriends");
			for (User other : mUsers.values()) {
				if (other != me && other.mFacebookId != null && !me.mNeighbors.contains(other.mZid)
						&& !me.mRequestsSent.containsKey(other.mZid)) {
					friends.put(String.valueOf(other.mZid), friend(other));
				}
			}
		} else if ("UserController.getPendingNeighbors".equals(function)) {
			ObjectNode pending = result.putObject("pendingNeighbors");
			for (Map.Entry<Long, Long> request : me.mRequestsSent.entrySet()) {
				ObjectNode friend = friend(mUsers.get(request.getKey()));
				// REQUEST_TIMEOUT_SECONDS is 604800: a request sent a day ago gives 1, one sent 8
				// days ago (691200 s) gives 2.
				friend.put("pendingStat", now() - request.getValue() < REQUEST_TIMEOUT_SECONDS ? 1 : 2);
				pending.put(String.valueOf(request.getKey()), friend);
			}
		} else if ("NeighborController.NeighborRequest".equals(function)) {
			ArrayNode requested = result.putArray("neighborsRequested");
			for (JsonNode id : params.path("neighborIds")) {
				User other = userWithZid(id);
				if (other != null && requestNeighbor(me, other)) {
					requested.add(other.mZid);
				}
			}
		} else if ("NeighborController.anonymousNeighborRequest".equals(function)) {
			User other = userWithCode(params.path("neighborIds").path(0).asText());
			// For an existing player other than the caller, requestNeighbor refuses only when the
			// two are already neighbours, hence ADD_ALREADY; -1 means success.
			int failure = other == null ? TOWER_CODE_NOT_FOUND
					: other == me ? TOWER_CODE_INVALID
					: !requestNeighbor(me, other) ? TOWER_CODE_ADD_ALREADY : -1;
			if (failure >= 0) {
				result.putArray("failureReasons").addObject().put("error", failure);
			} else {
				ObjectNode requested = result.putArray("neighborsRequested").addObject();
				requested.put("zid", other.mZid);
				requested.put("name", name(other));
			}
		} else if ("NeighborController.AcceptNeighborRequest".equals(function)) {
			User other = userWithZid(params.path("neighborId"));
			if (me.mEvents.remove(params.path("eventKey").asText()) == null || other == null) {
				return error("no such neighbor request");
			}
			me.mNeighbors.add(other.mZid);
			other.mNeighbors.add(me.mZid);
			me.mRequestsSent.remove(other.mZid);
			other.mRequestsSent.remove(me.mZid);
		} else if ("ZMessageCenterController.getEvents".equals(function)) {
			ObjectNode events = result.putObject("events");
			for (Map.Entry<String, ObjectNode> event : me.mEvents.entrySet()) {
				events.put(event.getKey(), event.getValue());
			}
		} else if ("ZMessageCenterController.removeEvent".equals(function)) {
			me.mEvents.remove(params.path("eventId").asText());
		} else if ("ZMessageCenterController.clickEvent".equals(function)) {
			// nothing is read from it
		} else if ("GameIapController.getProductIds".equals(function)) {
			for (Map.Entry<String, ObjectNode> product : mProducts.entrySet()) {
				result.put(product.getKey(), product.getValue());
			}
		} else if ("GameIapController.processAndroidMarketTransaction".equals(function)) {
			verifyPurchase(me, params.path("signedData").getTextValue(), params.path("signature").getTextValue(), result);
		} else if ("SkybridgeController.getUsersToVisit".equals(function)) {
			Set<String> excluded = new HashSet<String>();
			for (String list : new String[] {"excludedNeighbors", "excludedRelations", "excludedStrangers"}) {
				for (JsonNode id : params.path(list)) {
					excluded.add(id.asText());
				}
			}
			ArrayNode neighbors = result.putArray("neighbors");
			ArrayNode relations = result.putArray("relations");
			for (User other : mUsers.values()) {
				ObjectNode player = player(other);
				if (other != me && player != null && !excluded.contains(String.valueOf(other.mZid))) {
					(me.mNeighbors.contains(other.mZid) ? neighbors : relations).add(player);
				}
			}
		} else if ("SkybridgeController.visitUser".equals(function)) {
			User host = userWithZid(params.path("hostZid"));
			if (host == null || host == me) {
				return error("no such host");
			}
			visit(me, host);
		} else if ("SkybridgeController.getWaitingVisitors".equals(function)) {
			// each visitor is handed out once, then waits to be served
			ArrayNode visitors = result.putArray("visitors");
			for (Long zid : me.mVisitors) {
				ObjectNode player = player(mUsers.get(zid));
				if (player != null) {
					visitors.add(player);
					me.mVisitorsFetched.add(zid);
				}
			}
			me.mVisitors.clear();
		} else if ("SkybridgeController.serveUser".equals(function)) {
			User visitor = userWithZid(params.path("visitorZid"));
			// A fetched visit can be served once; after that, visit() may queue the same visitor
			// again.
			if (visitor == null || !me.mVisitorsFetched.remove(visitor.mZid)) {
				return error("no such visitor");
			}
		} else if ("LocationRecordController.recordLocation".equals(function)) {
			checkIn(me, params.path("longitude").asDouble(), params.path("latitude").asDouble(), result);
		} else if ("CrossPromoController.viewedPromo".equals(function)
				|| "CrossPromoController.acceptPromo".equals(function)) {
			// nothing is read from it
		} else if ("TowerPushNotificationController.addDeviceToken".equals(function)) {
			me.mDeviceToken = params.path("deviceToken").getTextValue();
		} else if ("TowerPushNotificationController.setPushNotificationValue".equals(function)
				|| "TowerPushNotificationController.receivedPushNotificationInfo".equals(function)
				|| "SettingsController.pushCategoriesChanged".equals(function)) {
			// accepted
		} else if ("RecordStatsController.default".equals(function)) {
			for (JsonNode stat : params.path("stats")) {
				mStats.add(stat);
			}
		} else {
			return error("unknown function " + function);
		}
		return result;
	}

	/**
	 * Answers a purchase: "ok" with one entry per order when the signed data carries a valid
	 * signature, otherwise a receipt-invalid status and no orders. An order is completed (code 6,
	 * quantity granted) only when its state is purchased, its product is known and its id was not
	 * granted before.
	 */
	private void verifyPurchase(User me, String signedData, String signature, ObjectNode result) {
		JsonNode data = null;
		if (isSigned(signedData, signature)) {
			try {
				data = mMapper.readTree(signedData);
			} catch (IOException e) {
				data = null;
			}
		}
		if (data == null) {
			result.put("status", STATUS_RECEIPT_INVALID);
			result.putArray("orders");
			return;
		}

		result.put("status", "ok");
		ArrayNode orders = result.putArray("orders");
		for (JsonNode order : data.path("orders")) {
			String orderId = order.path("orderId").asText();
			ObjectNode product = productWithMarketId(order.path("productId").asText());
			JsonNode state = order.path("purchaseState");
			int code;
			// The checks run in this order, so an order not purchased reports 5 even for an
			// unknown product, and a repeated order id reports 1 and grants nothing.
			if (!state.isInt() || state.getIntValue() != PURCHASE_STATE_PURCHASED) {
				code = STATUS_NOT_A_PURCHASE;
			} else if (product == null) {
				code = STATUS_INVALID_PARAMS;
			} else if (mOrders.containsKey(orderId)) {
				code = STATUS_ALREADY_EXISTS;
			} else {
				code = STATUS_GRANTED;
				mOrders.put(orderId, me.mZid);
			}
			ObjectNode answer = orders.addObject();
			answer.put("transactionId", orderId);
			answer.put("completed", code == STATUS_GRANTED);
			answer.put("code", code);
			answer.put("type", product == null ? "" : product.path("type").asText());
			answer.put("quantityGranted", code == STATUS_GRANTED ? product.path("quantity").asInt() : 0);
		}
	}

	/**
	 * A location check-in: "success" with a reward unless the player checked into the same grid
	 * cell within CHECK_IN_SECONDS ("already_used"); either way the grid size and the player's
	 * check-ins still running, with their time left in milliseconds.
	 */
	private void checkIn(User me, double longitude, double latitude, ObjectNode result) {
		long now = now();
		String status = "success";
		for (Iterator<double[]> it = me.mCheckIns.iterator(); it.hasNext();) {
			double[] checkIn = it.next();
			// Expired check-ins are dropped first, so they neither block a cell nor appear in
			// locations.
			if (checkIn[2] + CHECK_IN_SECONDS <= now) {
				it.remove();
			} else if (cell(checkIn[0] + 180) == cell(longitude + 180) && cell(checkIn[1] + 90) == cell(latitude + 90)) {
				status = "already_used";
			}
		}
		if ("success".equals(status)) {
			me.mCheckIns.add(new double[] {longitude, latitude, now});
			result.putObject("reward").put("coins", CHECK_IN_REWARD_COINS);
		}
		result.put("status", status);
		result.put("gridSize", CHECK_IN_GRID_SIZE);
		ArrayNode locations = result.putArray("locations");
		for (double[] checkIn : me.mCheckIns) {
			ObjectNode location = locations.addObject();
			location.put("longitude", checkIn[0]);
			location.put("latitude", checkIn[1]);
			// The time is stored in seconds as a double; a check-in made 3600 s ago gives (86400 -
			// 3600) * 1000 = 82800000 ms.
			location.put("timeLeft", ((long) checkIn[2] + CHECK_IN_SECONDS - now) * 1000);
		}
	}

	private static int cell(double degrees) {
		return (int) Math.floor(69 * degrees / CHECK_IN_GRID_SIZE);
	}

	/** A purchase counts as signed when the billing stand-in signed it. */
	private boolean isSigned(String signedData, String signature) {
		return signedData != null && signature != null && signature.equals(MarketBillingServiceStandIn.sign(signedData));
	}

	/** Records a request and puts it in the other's message centre; false if there is nothing to ask. */
	private boolean requestNeighbor(User from, User to) {
		// A repeated request replaces the older event from the same sender, so the recipient holds
		// at most one per sender, and the sent time is refreshed.
		if (from == null || to == null || from == to || from.mNeighbors.contains(to.mZid)) {
			return false;
		}
		Iterator<ObjectNode> events = to.mEvents.values().iterator();
		while (events.hasNext()) {
			if (events.next().path("fromZID").asLong() == from.mZid) {
				events.remove();
			}
		}
		from.mRequestsSent.put(to.mZid, now());

		ObjectNode event = mMapper.createObjectNode();
		event.put("fromZID", from.mZid);
		event.put("eventClass", "NeighborRequest");
		event.put("eventType", 1);
		ObjectNode stage = event.putArray("stageData").addObject();
		stage.put("bodyText", name(from) + " wants to be your neighbor.");
		stage.put("buttonText", "Accept");
		stage.put("actionKey", "acceptNeighbor");
		ObjectNode data = event.putObject("eventData");
		data.put("zid", from.mZid);
		data.put("name", name(from));
		data.put("first_name", name(from));
		data.put("fbid", from.mFacebookId == null ? "" : from.mFacebookId);
		data.putNull("pic_square");
		to.mEvents.put("event" + mNextEvent++, event);
		return true;
	}

	private void visit(User visitor, User host) {
		if (visitor != null && host != null && visitor != host
				&& !host.mVisitors.contains(visitor.mZid) && !host.mVisitorsFetched.contains(visitor.mZid)) {
			host.mVisitors.add(visitor.mZid);
		}
	}

	/** A neighbour-list entry, keyed by zid in the answer. */
	private ObjectNode friend(User user) {
		ObjectNode friend = mMapper.createObjectNode();
		friend.put("facebookId", user.mFacebookId == null ? "0" : user.mFacebookId);
		friend.put("displayName", name(user));
		JsonNode state = state(user);
		friend.put("sumFloors", state == null ? 0 : state.path("floors").size());
		friend.putNull("pic");
		return friend;
	}

	/** A player to visit or visiting, from the saved state; null for a player with none yet. */
	private ObjectNode player(User user) {
		JsonNode state = state(user);
		JsonNode saved = state == null ? null : state.path("player");
		if (saved == null || !saved.has("k") || !saved.has("r")) {
			return null;
		}
		ObjectNode player = mMapper.createObjectNode();
		player.put("z", String.valueOf(user.mZid));
		player.put("n", name(user));
		player.put("r", saved.get("r"));
		player.put("k", saved.get("k"));
		player.put("f", state.path("floors").size());
		return player;
	}

	private JsonNode state(User user) {
		if (user == null || user.mGameState == null) {
			return null;
		}
		try {
			return mMapper.readTree(user.mGameState);
		} catch (IOException e) {
			return null;
		}
	}

	private String name(User user) {
		JsonNode state = state(user);
		String name = state == null ? null : state.path("player").path("n").getTextValue();
		// Falls back to the tower code when there is no saved state, the state is not valid JSON,
		// or the name is empty.
		return name == null || name.length() == 0 ? user.mTowerCode : name;
	}

	private String supportLink(User user) {
		return mBaseUrl + SUPPORT_PATH + "?towerCode=" + user.mTowerCode;
	}

	/** The caller: by its key, else by its Facebook id, else by its device; a new player if none. */
	private User findUser(String key, String facebookId, String udid) {
		for (User user : mUsers.values()) {
			if (key != null && key.equals(user.mKey)) {
				return user;
			}
		}
		User user = facebookId == null ? null : userWithFacebookId(facebookId);
		for (Iterator<User> it = mUsers.values().iterator(); user == null && udid != null && it.hasNext();) {
			User other = it.next();
			if (udid.equals(other.mUdid)) {
				user = other;
			}
		}
		return user != null ? user : newUser(udid);
	}

	private User newUser(String udid) {
		User user = new User();
		user.mZid = mNextZid++;
		user.mKey = String.format("%016x%016x", mRandom.nextLong(), mRandom.nextLong());
		user.mUdid = udid;
		do {
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				code.append(CODE_CHARS.charAt(mRandom.nextInt(CODE_CHARS.length())));
			}
			user.mTowerCode = code.toString();
		} while (userWithCode(user.mTowerCode) != null);
		mUsers.put(user.mZid, user);
		return user;
	}

	private User userWithZid(JsonNode id) {
		try {
			return mUsers.get(Long.parseLong(id.asText()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private User userWithCode(String code) {
		for (User user : mUsers.values()) {
			// A null code finds nobody, since equalsIgnoreCase(null) is false.
			if (user.mTowerCode.equalsIgnoreCase(code)) {
				return user;
			}
		}
		return null;
	}

	private User userWithFacebookId(String facebookId) {
		for (User user : mUsers.values()) {
			if (facebookId.equals(user.mFacebookId)) {
				return user;
			}
		}
		return null;
	}

	private void addProduct(String sku, int quantity, String price) {
		String productId = "com.meldelix.dreamheights." + sku;
		ObjectNode product = mMapper.createObjectNode();
		product.put("price", price);
		product.put("productId", productId);
		product.put("type", "cash");
		product.put("quantity", quantity);
		product.put("icon", "cash.png");
		product.put("description", quantity + " Cash");
		ObjectNode market = product.putObject("stores").putObject("android_market");
		market.put("productId", productId);
		market.put("enabled", true);
		market.put("minAppVersion", 0);
		market.put("maxAppVersion", 0);
		market.put("price", price);
		market.put("currencyCode", "US$");
		mProducts.put(sku, product);
	}

	private ObjectNode productWithMarketId(String productId) {
		for (ObjectNode product : mProducts.values()) {
			if (product.path("stores").path("android_market").path("productId").asText().equals(productId)) {
				return product;
			}
		}
		return null;
	}

	private ObjectNode error(String message) {
		ObjectNode result = mMapper.createObjectNode();
		ObjectNode error = result.putObject("error");
		error.put("domain", "ServerError");
		error.put("code", 3);
		error.put("message", message);
		return result;
	}

	private static long now() {
		// Seconds since the epoch, the unit of server_time and of the stored state, request and
		// check-in times.
		return System.currentTimeMillis() / 1000;
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				// Pairs with no '=' or an empty name are skipped, and a later duplicate name
				// overwrites the earlier one.
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
							URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// -1 tells HttpServer there is no body, where 0 would mean a chunked one.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
