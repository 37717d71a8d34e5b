/*
 * Describes one friend: the profile fields read from a friends table row and the ChallengeMatch
 * games played with them. FriendCompanion.fromCursor builds a Friend by column name and attaches
 * the games that match it by user id or Google id. The game-state queries then read that list, and
 * FriendComparator uses them to order friends. acceptFriendCode turns on friend use and makes sure
 * a user name exists. It then accepts an invite through the shared RemoteQuizClient and refreshes
 * the friends panel when that client answers.
 */
package app.category;

import android.database.Cursor;

import com.selnevik.quiz.MGame.GameLogic;

import app.friends.FriendsController;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.RemoteQuizClient;

import app.challenge.ChallengeMatch;

public final class Friend {

	public static final FriendCompanion Companion = new FriendCompanion();
	private long userId;
	private String name = "";
	private String googleId = "";
	private String imageUrl = "";
	private String nickname = "";
	/**
	 * isActive compares against this exact text, so a new Friend counts as active until setFlags
	 * changes it.
	 */
	private String flags = "ACTIVE";
	private boolean active;
	/**
	 * A raw list of ChallengeMatch. Its order decides which game counts as last, because
	 * getLastGame takes the final element and getPreviousGame takes the one before it.
	 */
	private ArrayList games = new ArrayList();
	private int online;
	private int rank;

	/** Static form of Companion.acceptFriendCode, as Kotlin callers write it. */
	public static void acceptFriendCode(GameLogic logic, String code) {
		Companion.acceptFriendCode(logic, code);
	}

	public final void setUserId(long j) {
		userId = j;
	}

	public final String getNickname() {
		return nickname;
	}

	public final String getFlags() {
		return flags;
	}

	public final String getGoogleId() {
		return googleId;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Null when there are no games.
	 */
	public final ChallengeMatch getLastGame() {
		if (games.size() > 0) {
			ArrayList games = this.games;
			return (ChallengeMatch) games.get(games.size() - 1);
		}
		return null;
	}

	public final String getName() {
		return name;
	}

	public final ArrayList getGames() {
		return games;
	}

	/**
	 * Null unless at least two games exist.
	 */
	public final ChallengeMatch getPreviousGame() {
		if (games.size() > 1) {
			ArrayList games = this.games;
			return (ChallengeMatch) games.get(games.size() - 2);
		}
		return null;
	}

	public final int getRank() {
		return rank;
	}

	public final long getUserId() {
		return userId;
	}

	public final boolean hasGoogleId() {
		if (AppUtils.INSTANCE.isValidString(googleId)) {
			return true;
		}
		return false;
	}

	public final boolean isActive() {
		return "ACTIVE".equals(flags);
	}

	/**
	 * Searches from the start of the list, so it can return an older game than getLastGame.
	 */
	public final ChallengeMatch findReadyGame() {
		for (ChallengeMatch challengeMatch : (ArrayList<ChallengeMatch>) games) {
			if (challengeMatch.hasUnfinishedMatch()) {
				return challengeMatch;
			}
		}
		return null;
	}

	/**
	 * True only when a last game exists and it is waiting for the friend.
	 */
	public final boolean isLastGameFinished() {
		ChallengeMatch lastGame = getLastGame();
		if (lastGame != null && lastGame.isWaitingForFriend()) {
			return true;
		}
		return false;
	}

	public final boolean isLastGameReady() {
		ChallengeMatch lastGame = getLastGame();
		if (lastGame != null && lastGame.hasUnfinishedMatch()) {
			return true;
		}
		return false;
	}

	public final boolean hasName() {
		// The double negation reduces to isValidString(name).
		if (!(!AppUtils.INSTANCE.isValidString(name))) {
			return true;
		}
		return false;
	}

	public final int getOnline() {
		return online;
	}

	public final int getGameCount() {
		return games.size();
	}

	public final void setNickname(String str) {
		nickname = str;
	}

	public final void setFlags(String str) {
		flags = str;
	}

	public final void setGoogleId(String str) {
		googleId = str;
	}

	public final void setImageUrl(String str) {
		imageUrl = str;
	}

	public final void setName(String str) {
		name = str;
	}

	public final void setGames(ArrayList arrayList) {
		games = arrayList;
	}

	public final void setOnline(int i) {
		online = i;
	}

	public final void setRank(int i) {
		rank = i;
	}

	public static final class FriendCompanion {
		private FriendCompanion() {
		}

		public final void acceptFriendCode(GameLogic logic, String code) {
			// Friend use is switched on before the name check, so it stays on even when the method
			// returns early to prompt for a name.
			AppPreferences settings = logic.getUserSettings();
			if (settings != null) {
				settings.setUseFriends(true);
			}
			AppPreferences settings2 = logic.getUserSettings();
			String userName = null;
			if (settings2 != null) {
				userName = settings2.getUserName();
			}
			AppUtils.INSTANCE.logDebug("±±± acceptFriendCode userName: " + userName);
            AppUtils appUtils = AppUtils.INSTANCE;
            if (!appUtils.isValidString(userName)) {
				// Without a user name, ask for one first and retry afterwards.
				new MultiplayerMatch(logic.getActivity()).promptUserName(new Function1<Object, Unit>() {
                    public void callAcceptFriendCode(Object obj) {
                        // The retry checks the name again, so a name that is still invalid leads
                        // to another prompt.
                        acceptFriendCode(logic, code);
                    }

					@Override
					public Unit invoke(Object obj) {
                        callAcceptFriendCode(obj);
						return Unit.INSTANCE;
					}
				});
				return;
			}
			// The client is created once and stored on logic, so later calls reuse it.
			if (logic.getAchievementsManager() == null) {
				logic.setAchievementsManager(new RemoteQuizClient(logic.getActivity()));
			}
			RemoteQuizClient achievementsManager = logic.getAchievementsManager();
			if (achievementsManager != null) {
				achievementsManager.acceptInvite(code, new Function1<Object, Unit>() {
                    public void refreshGame(Object obj) {
                        // The callback ignores its argument and refreshes the list only if a
                        // friends panel exists.
                        FriendsController friendsPanel = logic.getFriendsPanel();
                        if (friendsPanel != null) {
                            friendsPanel.fetchRemote();
                        }
                    }

					@Override
					public Unit invoke(Object obj) {
                        refreshGame(obj);
						return Unit.INSTANCE;
					}
				});
			}
		}

		public final Friend fromCursor(Cursor c, ArrayList arrayList) {
			Friend friend = new Friend();
			// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so
			// the query must select every named column.
			String string = c.getString(c.getColumnIndexOrThrow("google_id"));
			friend.setGoogleId(string);
			friend.setUserId(c.getLong(c.getColumnIndexOrThrow("user_id")));
			String string2 = c.getString(c.getColumnIndexOrThrow("name"));
			friend.setName(string2);
			String string3 = c.getString(c.getColumnIndexOrThrow("image_url"));
			friend.setImageUrl(string3);
			friend.setOnline(c.getInt(c.getColumnIndexOrThrow("isonline")));
			String string4 = c.getString(c.getColumnIndexOrThrow("flags"));
			friend.setFlags(string4);
			// The friend gets a fresh list each time, and with a null match list that list stays
			// empty.
			friend.setGames(new ArrayList());
			if (arrayList != null) {
                AppUtils appUtils = AppUtils.INSTANCE;
                // A game belongs to this friend if either the user id or the Google id matches.
                for (ChallengeMatch challengeMatch : (ArrayList<ChallengeMatch>) arrayList) {
                    // A user id of zero or less never matches by id, and the Google id is compared
                    // only when valid. A friend with neither a positive id nor a valid Google id
                    // therefore collects no games. One match can be added to several friends.
                    if ((friend.getUserId() > 0 && challengeMatch.getFriend().getUserId() == friend.getUserId()) || (appUtils.isValidString(friend.getGoogleId()) && Objects.equals(challengeMatch.getFriend().getGoogleId(), friend.getGoogleId()))) {
                        friend.getGames().add(challengeMatch);
                    }
                }
			}
			return friend;
		}
	}

	public static final class FriendComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			return compareFriends((Friend) o1, (Friend) o2);
		}

		/**
		 * compare passes its first argument as f2, so a negative result puts f2 first. Friends
		 * whose last game is ready come first, and friends whose last game waits for the friend go
		 * after the rest. After that, more games come first, then active before inactive. Example:
		 * f2 with 3 games against f1 with 1, neither ready nor waiting, returns -1, so f2 sorts
		 * first.
		 */
		public int compareFriends(Friend f2, Friend f1) {
			if (f1.isLastGameReady() && !f2.isLastGameReady()) {
				return 1;
			}
			if (f2.isLastGameReady() && !f1.isLastGameReady()) {
				return -1;
			}
			if (f1.isLastGameFinished() && !f2.isLastGameFinished()) {
				return -1;
			}
			if (f2.isLastGameFinished() && !f1.isLastGameFinished()) {
				return 1;
			}
			if (f1.getGameCount() > f2.getGameCount()) {
				return 1;
			}
			if (f1.getGameCount() != f2.getGameCount()) {
				return -1;
			}
			if (f1.isActive()) {
				return f2.isActive() ? 0 : 1;
			}
			return f2.isActive() ? -1 : 0;
		}
	}
}
