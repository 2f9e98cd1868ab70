// Stand-in for the app's backend, for running and testing here: the in-memory state (users,
// sessions, carts, addresses, wallet, withdrawals, game) seeded from seed.json, and one method
// per endpoint. Every reply is computed from this state; BackendServer serialises the calls.
package backend;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Shop {
    private static final String[] PRODUCT_KEYS =
            {"token", "name", "photo", "discount_type", "price", "discount", "quantity"};
    private static final String[] ADDRESS_KEYS =
            {"token", "address", "landmark", "name", "number", "address_type"};
    private static final Set<String> NEEDS_USER = Set.of("update-cart", "carts", "address",
            "update-address", "delete-address", "select-default-address", "wallet-details",
            "tax-withdraw", "recharge-init", "recharge-success", "recharge-failed", "withdraw-init",
            "get-withdraws", "withdraw-delete", "play");
    private static final int PAGE_SIZE = 10;
    private static final int HISTORY_PERIODS = 12;
    private static final long FIRST_PERIOD = 1001;
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a", Locale.UK);

    static final class User {
        final String name, number, email, pass, photo;
        double balance;
        String defaultAddress = "";
        final Map<String, Integer> cart = new LinkedHashMap<>();
        final List<JSONObject> addresses = new ArrayList<>();
        final List<JSONObject> txns = new ArrayList<>();
        final List<JSONObject> withdraws = new ArrayList<>();
        final List<JSONObject> orders = new ArrayList<>();

        User(String name, String number, String email, String pass, String photo) {
            this.name = name;
            this.number = number;
            this.email = email;
            this.pass = pass;
            this.photo = photo;
        }
    }

    record Session(String did, User user) {}


    private final JSONObject seed, tax, game;
    private final List<JSONObject> products = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, List<JSONObject>> results = new HashMap<>();
    private final Random random = new SecureRandom();
    private final long startMillis = System.currentTimeMillis();
    private final int periodSeconds;
    private long drawnTo = -HISTORY_PERIODS - 1;
    private int serial = 1000;

    Shop(JSONObject seed, int periodSeconds) throws JSONException {
        this.seed = seed;
        this.periodSeconds = Math.max(periodSeconds, 1);
        tax = seed.getJSONObject("tax");
        game = seed.getJSONObject("game");
        JSONArray list = seed.getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            products.add(list.getJSONObject(i));
        }
        list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            User user = addUser(u.getString("name"), u.getString("number"), u.getString("email"),
                    u.getString("pass"));
            double balance = u.optDouble("balance", 0);
            if (balance > 0) {
                txn(user, "Opening balance", balance, 0, 1);
            }
        }
        JSONArray points = game.getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            results.put(points.getJSONObject(i).getInt("point_id"), new ArrayList<>());
        }
        drawEnded();
    }

    /** Answers one request; user endpoints need a known sk/did session. */
    synchronized JSONObject handle(String path, JSONObject body, String sk, String did)
            throws JSONException {
        Session session = sk == null ? null : sessions.get(sk);
        User user = session != null && session.did().equals(did) ? session.user() : null;
        drawEnded();
        if (NEEDS_USER.contains(path) && user == null) {
            return fail("Please login first");
        }
        return switch (path) {
            case "balance" -> balance(user);
            case "register" -> register(body);
            case "login" -> login(body);
            case "logout/fun.dalvelor" -> logout(sk);
            case "get-products" -> products(body);
            case "get-product-detail" -> productDetail(body, user);
            case "update-cart" -> updateCart(body, user);
            case "carts" -> carts(user);
            case "address" -> addresses(user);
            case "update-address" -> updateAddress(body, user);
            case "delete-address" -> deleteAddress(body, user);
            case "select-default-address" -> selectAddress(body, user);
            case "wallet-details" -> walletDetails(body, user);
            case "tax" -> taxReply("recharge", null);
            case "tax-withdraw" -> taxReply("withdraw", user);
            case "recharge-init" -> rechargeInit(body, user);
            case "recharge-success" -> rechargeSuccess(body, user);
            case "recharge-failed" -> rechargeFailed(body, user);
            case "withdraw-init" -> withdrawInit(body, user);
            case "get-withdraws" -> withdraws(body, user);
            case "withdraw-delete" -> withdrawDelete(body, user);
            case "win" -> win();
            case "play" -> play(body, user);
            case "page" -> page(body);
            default -> path.startsWith("result/") ? result(path) : fail("Unknown path: " + path);
        };
    }

    // ---- account ----

    private JSONObject balance(User user) throws JSONException {
        if (user == null) {
            return ok().put("login", false);
        }
        return ok().put("login", true).put("balance", money(user.balance))
                .put("cart", user.cart.size());
    }

    private JSONObject register(JSONObject body) throws JSONException {
        String name = body.optString("name").trim(), number = body.optString("number").trim();
        String email = body.optString("email").trim(), pass = body.optString("pass");
        if (name.isEmpty() || number.isEmpty() || email.isEmpty() || pass.isEmpty()) {
            return fail("Please fill name, mobile number, email and password");
        }
        if (!email.contains("@")) {
            return fail("Please enter a valid email");
        }
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email)) {
                return fail("This email is already registered");
            }
            if (u.number.equals(number)) {
                return fail("This mobile number is already registered");
            }
        }
        return openSession(addUser(name, number, email, pass), "Registration successful");
    }

    private JSONObject login(JSONObject body) throws JSONException {
        String id = body.optString("user").trim(), pass = body.optString("pass");
        for (User u : users) {
            if ((u.email.equalsIgnoreCase(id) || u.number.equals(id)) && u.pass.equals(pass)) {
                return openSession(u, "Login successful");
            }
        }
        return fail("Wrong email/mobile or password");
    }

    private JSONObject logout(String sk) throws JSONException {
        if (sk != null) {
            sessions.remove(sk);
        }
        return ok("Logged out");
    }

    private User addUser(String name, String number, String email, String pass) {
        User user = new User(name, number, email, pass, "photo/user" + (users.size() + 1) + ".png");
        users.add(user);
        return user;
    }

    private JSONObject openSession(User u, String message) throws JSONException {
        String sk = randomHex(16), did = randomHex(8);
        sessions.put(sk, new Session(did, u));
        return ok(message).put("sk", sk).put("name", u.name).put("photo", u.photo)
                .put("number", u.number).put("email", u.email).put("did", did);
    }

    // ---- products and cart ----

    private JSONObject products(JSONObject body) throws JSONException {
        String search = body.optString("search").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : products) {
            if (p.getString("name").toLowerCase(Locale.ROOT).contains(search)) {
                found.add(p);
            }
        }
        return ok().put("products", pageOf(found, body, false, PRODUCT_KEYS));
    }

    private JSONObject productDetail(JSONObject body, User user) throws JSONException {
        JSONObject p = product(body.optString("token"));
        if (p == null) {
            return fail("Product not found");
        }
        JSONObject product = pick(p, PRODUCT_KEYS)
                .put("in_cart", user != null && user.cart.containsKey(p.getString("token")) ? 1 : 0)
                .put("oos", p.getLong("quantity") == 0);
        JSONArray images = new JSONArray();
        JSONArray urls = p.optJSONArray("images");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            images.put(new JSONObject().put("url", urls.getString(i)));
        }
        return ok().put("cart", user == null ? 0 : user.cart.size()).put("product", product)
                .put("image", images).put("detail", p.optString("detail"));
    }

    private JSONObject updateCart(JSONObject body, User user) throws JSONException {
        JSONObject p = product(body.optString("token"));
        if (p == null) {
            return fail("Product not found");
        }
        String token = p.getString("token");
        long stock = p.getLong("quantity");
        Integer inCart = user.cart.get(token);
        int quantity;
        String message;
        switch (body.optInt("type")) {
            case 1 -> {
                if (stock == 0) {
                    return fail("Product out of stock");
                }
                quantity = inCart == null ? 1 : inCart + 1;
                if (quantity > stock) {
                    return fail("Only " + stock + " in stock");
                }
                message = inCart == null ? "Added to cart" : "Quantity increased";
            }
            case 2 -> {
                if (inCart == null) {
                    return fail("Product is not in the cart");
                }
                if (inCart <= 1) {
                    return fail("Quantity cannot be less than 1");
                }
                quantity = inCart - 1;
                message = "Quantity decreased";
            }
            case 3 -> {
                if (inCart == null) {
                    return fail("Product is not in the cart");
                }
                quantity = 0;
                message = "Removed from cart";
            }
            default -> {
                return fail("Unknown cart action");
            }
        }
        if (quantity == 0) {
            user.cart.remove(token);
        } else {
            user.cart.put(token, quantity);
        }
        return ok(message).put("cart", user.cart.size()).put("quantity", quantity);
    }

    private JSONObject carts(User user) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, Integer> row : user.cart.entrySet()) {
            rows.put(pick(product(row.getKey()), PRODUCT_KEYS).put("quantity", row.getValue()));
        }
        JSONObject reply = ok();
        if (rows.length() > 0) {
            reply.put("carts", rows);
        }
        JSONObject address = address(user, user.defaultAddress);
        if (address != null) {
            reply.put("address", pick(address, "address", "landmark", "name", "number",
                    "address_type"));
        }
        return reply;
    }

    // ---- addresses ----

    private JSONObject addresses(User user) throws JSONException {
        JSONObject reply = ok().put("token", user.defaultAddress);
        if (!user.addresses.isEmpty()) {
            JSONArray list = new JSONArray();
            for (JSONObject a : user.addresses) {
                list.put(pick(a, ADDRESS_KEYS));
            }
            reply.put("address", list);
        }
        return reply;
    }

    private JSONObject updateAddress(JSONObject body, User user) throws JSONException {
        String text = body.optString("address").trim(), name = body.optString("name").trim();
        String mobile = body.optString("mobile").trim(), token = body.optString("token");
        int type = body.optInt("type", 1);
        if (text.isEmpty()) {
            return fail("Please enter the address");
        }
        if (name.isEmpty()) {
            return fail("Please enter the name");
        }
        if (!mobile.matches("\\+?\\d{10,13}")) {
            return fail("Please enter a valid mobile number");
        }
        if (type < 1 || type > 3) {
            return fail("Unknown address type");
        }
        JSONObject a;
        if (token.isEmpty()) {
            a = new JSONObject().put("token", "A" + (++serial));
            user.addresses.add(a);
        } else if ((a = address(user, token)) == null) {
            return fail("Address not found");
        }
        a.put("address", text).put("landmark", body.optString("landmark").trim()).put("name", name)
                .put("number", mobile).put("address_type", type);
        return ok(token.isEmpty() ? "Address added" : "Address updated");
    }

    private JSONObject deleteAddress(JSONObject body, User user) throws JSONException {
        JSONObject a = address(user, body.optString("token"));
        if (a == null) {
            return fail("Address not found");
        }
        user.addresses.remove(a);
        if (user.defaultAddress.equals(a.getString("token"))) {
            user.defaultAddress = "";
        }
        return ok("Address deleted");
    }

    private JSONObject selectAddress(JSONObject body, User user) throws JSONException {
        JSONObject a = address(user, body.optString("token"));
        if (a == null) {
            return fail("Address not found");
        }
        user.defaultAddress = a.getString("token");
        return ok("Delivery address saved");
    }

    // ---- wallet, recharge and withdraw ----

    private JSONObject walletDetails(JSONObject body, User user) throws JSONException {
        return ok().put("balance", money(user.balance))
                .put("wallet_details", pageOf(user.txns, body, true,
                        "txn_id", "remark", "date", "amount", "tax", "status"));
    }

    private JSONObject taxReply(String kind, User user) throws JSONException {
        JSONObject k = tax.getJSONObject(kind);
        double min = k.getDouble("min");
        JSONArray charges = new JSONArray();
        JSONArray list = k.getJSONArray("charges");
        for (int i = 0; i < list.length(); i++) {
            charges.put(pick(list.getJSONObject(i), "name", "charge"));
        }
        JSONObject reply = ok().put("head", k.getString("head")).put("tac", tax.getString("tac"))
                .put("min", String.format(Locale.UK, "Minimum amount: ₹%.2f", min))
                .put("min_a", min).put("charges", charges).put("total", k.getString("total"));
        if (user != null) {
            reply.put("balance", String.format(Locale.UK, "Wallet balance: ₹%.2f", user.balance))
                    .put("balance_a", money(user.balance));
        }
        return reply;
    }

    private JSONObject rechargeInit(JSONObject body, User user) throws JSONException {
        double amount = body.optDouble("amount"), min = tax.getJSONObject("recharge").getDouble("min");
        if (Double.isNaN(amount) || amount < min) {
            return fail(String.format(Locale.UK, "Minimum recharge amount is ₹%.2f", min));
        }
        String orderToken = "order_" + randomHex(8);
        user.orders.add(new JSONObject().put("order_token", orderToken).put("amount", money(amount))
                .put("state", "pending"));
        return ok().put("order_token", orderToken).put("token", seed.getString("gateway_key"))
                .put("amount", money(amount));
    }

    private JSONObject rechargeSuccess(JSONObject body, User user) throws JSONException {
        JSONObject order = null;
        for (JSONObject o : user.orders) {
            if (o.getString("state").equals("pending")) {
                order = o;
            }
        }
        if (order == null) {
            return paymentFailed(fail("No pending recharge"));
        }
        String paymentId = body.optString("payment_id");
        order.put("state", "paid").put("payment_id", paymentId);
        double amount = order.getDouble("amount"), fee = money(amount * percent("recharge") / 100);
        txn(user, "Wallet recharge " + paymentId, amount - fee, fee, 1);
        return ok().put("title", "Payment successful")
                .put("message", String.format(Locale.UK, "₹%.2f added to your wallet.", amount - fee))
                .put("payment_status", true);
    }

    private JSONObject rechargeFailed(JSONObject body, User user) throws JSONException {
        String token = body.optString("order_token");
        for (JSONObject o : user.orders) {
            if (o.getString("order_token").equals(token) && o.getString("state").equals("pending")) {
                o.put("state", "failed");
                return paymentFailed(ok("The payment did not go through. No money was taken."));
            }
        }
        return paymentFailed(fail("Order not found"));
    }

    /** The title and payment_status that StatusActivity shows for a payment that failed. */
    private static JSONObject paymentFailed(JSONObject reply) throws JSONException {
        return reply.put("title", "Payment failed").put("payment_status", false);
    }

    private JSONObject withdrawInit(JSONObject body, User user) throws JSONException {
        double amount = body.optDouble("amount"), min = tax.getJSONObject("withdraw").getDouble("min");
        if (Double.isNaN(amount) || amount < min) {
            return fail(String.format(Locale.UK, "Minimum withdraw amount is ₹%.2f", min));
        }
        if (amount > money(user.balance)) {
            return fail("Insufficient balance");
        }
        String detail;
        int type = body.optInt("type");
        if (type == 1) {
            String upi = body.optString("upi").trim();
            if (!upi.contains("@")) {
                return fail("Please enter a valid UPI id");
            }
            detail = "UPI: " + upi;
        } else if (type == 2) {
            String an = body.optString("an").trim(), ifsc = body.optString("ifsc").trim();
            if (an.isEmpty() || ifsc.isEmpty() || body.optString("name").trim().isEmpty()) {
                return fail("Please enter account number, IFSC and account holder name");
            }
            detail = "Bank: " + an + " / " + ifsc.toUpperCase(Locale.ROOT);
        } else {
            return fail("Unknown withdraw type");
        }
        String id = "WD" + (++serial);
        txn(user, "Withdraw request " + id, amount, money(amount * percent("withdraw") / 100), 2);
        user.withdraws.add(new JSONObject().put("withdraw_id", id).put("detail", detail)
                .put("date", now()).put("amount", money(amount)).put("status", 1));
        return ok("Withdraw request submitted");
    }

    private JSONObject withdraws(JSONObject body, User user) throws JSONException {
        return ok().put("withdraws", pageOf(user.withdraws, body, true,
                "withdraw_id", "detail", "date", "amount", "status"));
    }

    private JSONObject withdrawDelete(JSONObject body, User user) throws JSONException {
        String id = body.optString("id");
        for (JSONObject w : user.withdraws) {
            if (w.getString("withdraw_id").equals(id)) {
                if (w.getInt("status") != 1) {
                    return fail("Only a pending withdraw can be deleted");
                }
                user.withdraws.remove(w);
                txn(user, "Withdraw " + id + " cancelled", w.getDouble("amount"), 0, 1);
                return ok("Withdraw request deleted, amount refunded");
            }
        }
        return fail("Withdraw request not found");
    }

    // ---- game ----

    private JSONObject win() throws JSONException {
        JSONArray points = new JSONArray(), colors = new JSONArray();
        JSONArray list = game.getJSONArray("points");
        for (int i = 0; i < list.length(); i++) {
            points.put(pick(list.getJSONObject(i), "name", "point_id"));
        }
        list = game.getJSONArray("colors");
        for (int i = 0; i < list.length(); i++) {
            colors.put(pick(list.getJSONObject(i), "name", "code", "color_id"));
        }
        long period = FIRST_PERIOD + currentIndex();
        return ok().put("points", points).put("colors", colors).put("game", new JSONObject()
                .put("game_id", period).put("td", secondsLeft()).put("period", period));
    }

    private JSONObject play(JSONObject body, User user) throws JSONException {
        long period = FIRST_PERIOD + currentIndex();
        int pointId = body.optInt("point_id"), type = body.optInt("type");
        int pick = body.optInt("color_number", -1);
        double amount = body.optDouble("amount");
        if (body.optLong("game_id") != period) {
            return fail("This game has ended, please refresh");
        }
        if (secondsLeft() <= 30) {
            return fail("Betting is closed for this period");
        }
        if (!results.containsKey(pointId)) {
            return fail("Unknown game point");
        }
        String choice;
        if (type == 1 && pick >= 0 && pick <= 9) {
            choice = "number " + pick;
        } else if (type == 2 && color(pick) != null) {
            choice = color(pick).getString("name");
        } else {
            return fail("Unknown choice");
        }
        if (!(amount > 0)) {
            return fail("Amount should be greater than 0");
        }
        if (amount > money(user.balance)) {
            return fail("Insufficient balance");
        }
        txn(user, "Bet on " + choice + ", period " + period, amount, 0, 2);
        return ok("Bet placed on " + choice);
    }

    private JSONObject result(String path) throws JSONException {
        String[] parts = path.split("/");
        int pointId, page;
        try {
            pointId = Integer.parseInt(parts[1]);
            page = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
        } catch (NumberFormatException e) {
            return fail("Bad result path");
        }
        List<JSONObject> list = results.get(pointId);
        if (list == null) {
            return fail("Unknown game point");
        }
        return ok().put("results", pageOf(list, new JSONObject().put("page", page), true,
                "period", "result", "number", "code"));
    }

    /** Draws, once, the result of every ended period of every point. */
    private void drawEnded() throws JSONException {
        long current = currentIndex();
        for (; drawnTo < current - 1; drawnTo++) {
            long period = FIRST_PERIOD + drawnTo + 1;
            for (Map.Entry<Integer, List<JSONObject>> point : results.entrySet()) {
                int number = random.nextInt(10);
                JSONObject color = colorOf(number);
                point.getValue().add(new JSONObject().put("period", period)
                        .put("result", color.getString("name")).put("number", number)
                        .put("code", color.getString("code")));
            }
        }
    }

    private long currentIndex() {
        return (System.currentTimeMillis() - startMillis) / (periodSeconds * 1000L);
    }

    private long secondsLeft() {
        long end = startMillis + (currentIndex() + 1) * periodSeconds * 1000L;
        return (end - System.currentTimeMillis() + 999) / 1000;
    }

    private JSONObject color(int colorId) throws JSONException {
        JSONArray colors = game.getJSONArray("colors");
        for (int i = 0; i < colors.length(); i++) {
            if (colors.getJSONObject(i).getInt("color_id") == colorId) {
                return colors.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject colorOf(int number) throws JSONException {
        JSONArray colors = game.getJSONArray("colors");
        for (int i = 0; i < colors.length(); i++) {
            JSONArray numbers = colors.getJSONObject(i).getJSONArray("numbers");
            for (int j = 0; j < numbers.length(); j++) {
                if (numbers.getInt(j) == number) {
                    return colors.getJSONObject(i);
                }
            }
        }
        return colors.getJSONObject(number % colors.length());
    }

    // ---- pages ----

    private JSONObject page(JSONObject body) throws JSONException {
        JSONObject page = seed.getJSONObject("pages").optJSONObject(body.optString("general_key"));
        if (page == null) {
            return fail("Page not found");
        }
        return ok().put("title", page.getString("title")).put("detail", page.getString("detail"));
    }

    // ---- helpers ----

    /** Adds a transaction (status 1 credit, 2 debit) and moves the balance by its amount. */
    private void txn(User user, String remark, double amount, double fee, int status)
            throws JSONException {
        user.balance = money(user.balance + (status == 1 ? amount : -amount));
        user.txns.add(new JSONObject().put("txn_id", "TXN" + (++serial)).put("remark", remark)
                .put("date", now()).put("amount", money(amount)).put("tax", money(fee))
                .put("status", status));
    }

    private double percent(String kind) throws JSONException {
        JSONArray charges = tax.getJSONObject(kind).getJSONArray("charges");
        double sum = 0;
        for (int i = 0; i < charges.length(); i++) {
            sum += charges.getJSONObject(i).getDouble("charge");
        }
        return sum;
    }

    private JSONObject product(String token) {
        for (JSONObject p : products) {
            if (p.optString("token").equals(token)) {
                return p;
            }
        }
        return null;
    }

    private static JSONObject address(User user, String token) {
        for (JSONObject a : user.addresses) {
            if (a.optString("token").equals(token)) {
                return a;
            }
        }
        return null;
    }

    /** Page body.page (from 1) of 10 items, newest (last added) first when asked, as picks. */
    private static JSONArray pageOf(List<JSONObject> items, JSONObject body, boolean newestFirst,
            String... keys) throws JSONException {
        JSONArray out = new JSONArray();
        int from = (Math.max(body.optInt("page", 1), 1) - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(from + PAGE_SIZE, items.size()); i++) {
            out.put(pick(items.get(newestFirst ? items.size() - 1 - i : i), keys));
        }
        return out;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            out.put(key, from.opt(key));
        }
        return out;
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }

    private static double money(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", true);
    }

    static JSONObject ok(String message) throws JSONException {
        return ok().put("message", message);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("status", false).put("message", message);
    }
}
