package com.taltador.android.qis.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.Logger;

import net.minidev.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The signed-in user, kept in the preferences "qis_session" so that it survives a restart.
 * Besides the user's own fields, the user reply (sign-in, sign-up, loadUser) carries "token"
 * (sent with every request), "logId" (for logout), "points" and "loginType" ("facebook" for a
 * Facebook sign-in), at the top level or inside "properties".
 */
public class SessionManager {

	private static final String TAG = SessionManager.class.getSimpleName();
	private static final String PREFS = "qis_session";
	private static final String KEY_USER = "user";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_LOG_ID = "logId";
	private static final String KEY_POINTS = "points";
	private static final String KEY_LOGIN_TYPE = "loginType";

	private static SessionManager instance;

	private final Context context;
	private UserVO user;
	private String token = "";
	private String logId = "";
	private String loginType = "";
	private int points;

	private SessionManager(Context context) {
		this.context = context.getApplicationContext();
		load();
	}

	public static synchronized SessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new SessionManager(context);
		}
		return instance;
	}

	public boolean isLogin() {
		return user != null && !isEmpty(user.getId());
	}

	public void init(UserVO user) {
		init(user, context);
	}

	/**
	 * Takes the user of a user reply and saves it. A reply without token, logId or points keeps
	 * the values of the same user.
	 */
	public void init(UserVO user, Context context) {
		boolean sameUser = this.user != null && user != null && equals(this.user.getId(), user.getId());
		this.user = user;
		if (user != null) {
			String newToken = valueOf(user, KEY_TOKEN);
			if (!isEmpty(newToken) || !sameUser) {
				token = newToken;
			}
			String newLogId = valueOf(user, KEY_LOG_ID);
			if (!isEmpty(newLogId) || !sameUser) {
				logId = newLogId;
			}
			String newLoginType = valueOf(user, KEY_LOGIN_TYPE);
			if (!isEmpty(newLoginType) || !sameUser) {
				loginType = newLoginType;
			}
			String newPoints = valueOf(user, KEY_POINTS);
			if (!isEmpty(newPoints)) {
				try {
					points = (int) Double.parseDouble(newPoints);
				} catch (NumberFormatException e) {
					Logger.w(TAG, "points not a number: " + newPoints);
				}
			} else if (!sameUser) {
				points = 0;
			}
		}
		save(context);
	}

	public UserVO getUser() {
		return user;
	}

	public String getUserId() {
		return user == null ? "" : user.getId();
	}

	public String getEmail() {
		return user == null ? "" : user.getEmail();
	}

	public String getNickname() {
		return user == null ? "" : user.getNickName();
	}

	public String getFirstName() {
		return user == null ? "" : user.getFirstName();
	}

	public String getLastName() {
		return user == null ? "" : user.getLastName();
	}

	public String getPhone() {
		return user == null ? "" : user.getPhone();
	}

	public String getZipcode() {
		return user == null ? "" : user.getZipCode();
	}

	public String getToken() {
		return token;
	}

	public String getLogId() {
		return logId;
	}

	public boolean isFbSignIn() {
		return Constants.LOGIN_TYPE_FACEBOOK.equals(loginType);
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	/**
	 * Told whether the last version check found this the latest version; nothing asks for it.
	 */
	public void setLatest(boolean latest) {
	}

	public void save(Context context) {
		SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		edit.putString(KEY_USER, user == null ? "" : serialize(user));
		edit.putString(KEY_TOKEN, token);
		edit.putString(KEY_LOG_ID, logId);
		edit.putString(KEY_LOGIN_TYPE, loginType);
		edit.putInt(KEY_POINTS, points);
		edit.commit();
	}

	/**
	 * Signs out on this phone: the user and its token are forgotten.
	 */
	public void clear(Context context) {
		user = null;
		token = "";
		logId = "";
		loginType = "";
		points = 0;
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	private void load() {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		user = deserialize(sp.getString(KEY_USER, ""));
		token = sp.getString(KEY_TOKEN, "");
		logId = sp.getString(KEY_LOG_ID, "");
		loginType = sp.getString(KEY_LOGIN_TYPE, "");
		points = sp.getInt(KEY_POINTS, 0);
	}

	private static String valueOf(UserVO user, String key) {
		Object value = user.getParam(key);
		JSONObject properties = user.getPropertiesBoby();
		if (value == null && properties != null) {
			value = properties.get(key);
		}
		return value == null ? "" : value.toString();
	}

	private static String serialize(UserVO user) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(user);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.e(TAG, "Could not save the user", e);
			return "";
		}
	}

	/**
	 * A user saved by an older build that can no longer be read counts as signed out.
	 */
	private static UserVO deserialize(String text) {
		if (isEmpty(text)) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
			try {
				return (UserVO) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Logger.e(TAG, "Could not read the saved user", e);
			return null;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
