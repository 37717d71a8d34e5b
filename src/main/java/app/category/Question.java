/*
 * Holds one quiz question's text, answers, image data and local or cloud state, and builds it from
 * a database cursor row or a JSON object through the nested QuestionFactory. Both loaders fill the
 * fields through setters and then trim the five text fields. The cursor path runs applyCipher
 * before trimming and may run normalizeQuotes after it. Image attribution text is split on '±'
 * into per-image entries and on '§' into owner and license parts, which feed the attribution,
 * credit and license-link helpers. The process-wide AppSettings decides whether alternate fields
 * load, whether the cipher runs and which lookup site getWikiUrl builds.
 */
package app.category;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import app.core.AppSettings;
import app.core.AppUtils;
import app.core.Cipher;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * A quiz question with its answers, image attribution and metadata.
 */

public final class Question {
	/**
	 * Shared factory instance; the null argument only selects the public constructor that takes
	 * the marker.
	 */
	public static final QuestionFactory FACTORY = new QuestionFactory(null);
	private boolean bookmarked;
	private String category = "";
	private String correctAnswer = "";
	private long cloudId;
	private boolean hidden;
	private String flags = "";
	private String language = "eng";
    private boolean answered;
	private boolean favorite;
	private boolean skipped;
	/**
	 * Default status for a question built in code; fromCursor overwrites it from the localStatus
	 * column.
	 */
	private String localStatus = "new";
	/**
	 * Starts at 50. fromCursor also resets a negative stored value to 50, and getPercentText shows
	 * any negative value as "0%".
	 */
	private int percentCorrect = 50;
	private String question = "";
	private int rating = 1200;
	private String region = "";
	private long rowId;
	private boolean synced;
	/**
	 * Starts at 1, but fromCursor raises any value below 10 to 10, so a cursor-loaded question
	 * never reports fewer than 10.
	 */
	private long timesUpdated = 1;
	/**
	 * Any value that isValidString accepts makes isHeadToHead return true.
	 */
	private String weeklyChallengeDate = "";
	/**
	 * isSeen treats only the exact value 1 as seen; fromCursor leaves it at 0 when the wasSeen
	 * column is absent.
	 */
	private int wasSeen;
	private String wrongAnswer1 = "";
	private String wrongAnswer2 = "";
	private String wrongAnswer3 = "";
	private String wikiLink = "";
	private long parentLangId;
	/**
	 * Mode read from the isEncrypted column; applyCipher uses it to choose which fields to encrypt
	 * or decrypt.
	 */
	private int encryption;
	private String searchText = "";
	private String hint = "";
    private String altQuestion = "";
    private int checked;
    private String dateGt = "";
    private String altAnswer = "";
    private String altWrongAnswer1 = "";
    private String altWrongAnswer2 = "";
    private String altWrongAnswer3 = "";

    /**
     * Entries are separated by '±' and each entry is "owner§license", e.g. "A§CC BY 2.0±B§CC BY
     * 4.0" describes two images.
     */
    private String imgAttribution = "";
    private String imgTitle = "";
    private long proLevel;
    private int attribute;
    private boolean reviewed;

    public final void setImgAttribution(@NotNull String imgAttribution) {
		Intrinsics.checkNotNullParameter(imgAttribution, "<set-?>");
		this.imgAttribution = imgAttribution;
	}

	public final String getImgAttribution() {
		return this.imgAttribution;
	}

	public final void setImgTitle(@NotNull String imgTitle) {
		Intrinsics.checkNotNullParameter(imgTitle, "<set-?>");
		this.imgTitle = imgTitle;
	}

	public final String getImgTitle() {
		return this.imgTitle;
	}

	public final void setAttribute(int attribute) {
		this.attribute = attribute;
	}

	public final int getAttribute() {
		return this.attribute;
	}

    /**
     * Starts at -10 and is only read through getScore in this class.
     */
    private int score = -10;
    /**
     * Cloud id of a super user's edit of this question, -1 while unedited.
     */
    private int editId = -1;
    /**
     * Set when the question is shown out of turn (GameLogic.setCurrentQuestion).
     */
    private boolean forced;

	public Question() {
	}
    
    /**
     * Splits on '§'. A single part is returned untrimmed, and with two or more parts the first
     * part is returned trimmed, so " Owner § CC BY 4.0" gives "Owner". It returns "" when that
     * part fails isValidString. The text is not split on '±', so for a multi-image string the
     * result comes from the first entry.
     */
    public final String extractAttributionName(@NotNull String attribStr) {
	    Intrinsics.checkNotNullParameter(attribStr, "attribStr");
	    AppUtils utils = AppUtils.INSTANCE;
	    if (!utils.isValidString(attribStr))
	        return "";
	    //split on '§'
	    List list = StringsKt.split((CharSequence) attribStr, (new String[]{"§"}), false, 0);
	    if (list.isEmpty())
	        return "";
	    if (list.size() == 1) {
	        if (utils.isValidString((String) list.get(0)))
	            return (String) list.get(0);
	    } else if (list.size() >= 2) {
	        String s = StringsKt.trim((CharSequence) list.get(0)).toString();
	        if (utils.isValidString(s))
	            return s;
	    }

        return "";
    }

    public final String getAttributionName() {
        return this.extractAttributionName(this.imgAttribution);
    }

    /**
     * Takes the second '§' part, trims it and looks it up in licenseUrlFor, so "Owner§ CC BY 3.0 "
     * maps the key "CC BY 3.0". A string with no '§', a blank license part or an unknown key gives
     * "".
     */
    public final String extractLicenseUrl(@NotNull String attribStr) {
		Intrinsics.checkNotNullParameter(attribStr, "attribStr");
		AppUtils utils = AppUtils.INSTANCE;
		if (!utils.isValidString(attribStr)) {
			return "";
		} else {
			List list = StringsKt.split((CharSequence) attribStr, (new String[]{"§"}), false, 0);
			if (list.size() >= 2) {
				String s = StringsKt.trim((CharSequence) list.get(1)).toString();
				if (utils.isValidString(s)) {
					return this.licenseUrlFor(s);
				}
			}

			return "";
		}
	}

	public final String getLicenseUrl() {
		return this.extractLicenseUrl(this.imgAttribution);
	}

	/**
	 * Exact, case-sensitive key match; any key not listed returns "", so callers must treat "" as
	 * "no link".
	 */
	public final String licenseUrlFor(@NotNull String str) {
		Intrinsics.checkNotNullParameter(str, "str");
		switch (str) {
			case "CC BY-SA 2.1 JP":
				return "https://creativecommons.org/licenses/by-sa/2.1/jp/deed.en";
			case "CC BY-ND 4.0":
				return "https://creativecommons.org/licenses/by-nd/4.0/";
			case "CC BY-SA 2.0":
				return "https://creativecommons.org/licenses/by-sa/2.0/";
			case "CC BY-SA 3.0":
				return "https://creativecommons.org/licenses/by-sa/3.0/";
			case "CC BY-SA 4.0":
				return "https://creativecommons.org/licenses/by-sa/4.0/";
			case "CC BY-SA 5.0":
				return "https://creativecommons.org/licenses/by-sa/5.0/";
			case "CC BY-SA 6.0":
				return "https://creativecommons.org/licenses/by-sa/6.0/";
			case "CC BY-SA 7.0":
				return "https://creativecommons.org/licenses/by-sa/7.0/";
			case "CC BY-SA 8.0":
				return "https://creativecommons.org/licenses/by-sa/8.0/";
			case "CC BY 3.0 BR":
				return "https://creativecommons.org/licenses/by/3.0/br/deed.en";
			case "CC BY 2.0":
				return "https://creativecommons.org/licenses/by/2.0/";
			case "CC BY 3.0":
				return "https://creativecommons.org/licenses/by/3.0/";
			case "CC BY 4.0":
				return "https://creativecommons.org/licenses/by/4.0/";
			case "CC BY 5.0":
				return "https://creativecommons.org/licenses/by/5.0/";
			case "CC BY 6.0":
				return "https://creativecommons.org/licenses/by/6.0/";
			case "CC BY 7.0":
				return "https://creativecommons.org/licenses/by/7.0/";
			case "CC BY 8.0":
				return "https://creativecommons.org/licenses/by/8.0/";
			default:
				return "";
		}
	}

	/**
	 * pos is 1-based and selects one '±' entry, which is then formatted by formatAttribution; the
	 * debug log has no effect on the result.
	 */
	public final String getAttributionAt(int pos) {
        String imgrev;
	    imgrev = this.getImageNameAt(pos);
        AppUtils.INSTANCE.logDebug("hhh attr pos: " + pos + " , imgrev: " + imgrev);
	    return this.formatAttribution(imgrev);
    }

	/**
	 * Builds display text from an "owner§license" entry. "Owner § CC BY 4.0" gives "© Owner / CC
	 * BY 4.0", "Owner§" gives "Owner", and "§CC BY 4.0" gives "CC BY 4.0". Text with no '§' is
	 * returned untrimmed if valid, and parts after the second are ignored.
	 */
	@NotNull
	public final String formatAttribution(@NotNull String attribStr) {
		Intrinsics.checkNotNullParameter(attribStr, "attribStr");
		AppUtils utils = AppUtils.INSTANCE;
		String attribution = "";
		if (!utils.isValidString(attribStr)) {
			return "";
		} else {
			CharSequence attribText = (CharSequence)attribStr;
			String[] separators = new String[]{"§"};
			List list = StringsKt.split(attribText, separators, false, 0);
			CharSequence ownerText;
			CharSequence licenseText;
			if (!list.isEmpty()) {
				int size = list.size();
				if (size == 1) {
					if (utils.isValidString((String)list.get(0))) {
						attribution = (String)list.get(0);
					}
				} else if (size >= 2) {
					ownerText = (CharSequence)list.get(0);
					String owner = StringsKt.trim(ownerText).toString();
					licenseText = (CharSequence)list.get(1);
					String licenseKey = StringsKt.trim(licenseText).toString();
					boolean hasBoth;
					if (utils.isValidString(owner) && utils.isValidString(licenseKey)) {
						hasBoth = true;
					} else {
						hasBoth = false;
					}

					if (hasBoth) {
						attribution = "© ";
					}

					if (utils.isValidString(owner)) {
						attribution = (attribution + owner);
					}

					if (utils.isValidString(owner) && utils.isValidString(licenseKey)) {
						attribution = (attribution + " / ");
					}

					if (utils.isValidString(licenseKey)) {
						attribution = (attribution + licenseKey);
					}
				}
			}

			return attribution;
		}
	}

	@NotNull
	public final String getAttributionText() {
		return this.formatAttribution(this.imgAttribution);
	}

	/**
	 * Maps a license key to its full title. Unlike licenseUrlFor, unknown keys come back
	 * unchanged, so there is always text to show.
	 */
	public final String licenseName(@NotNull String str) {
		Intrinsics.checkNotNullParameter(str, "str");
		switch (str) {
			case "CC BY-SA 2.1 JP":
				return "Attribution-ShareAlike 2.1 Japan";
			case "CC BY-ND 4.0":
				return "Attribution-NoDerivatives 4.0 International (CC BY-ND 4.0)";
			case "CC BY-SA 2.0":
				return "Attribution-ShareAlike 2.0 Generic (CC BY-SA 2.0)";
			case "CC BY-SA 3.0":
				return "Attribution-ShareAlike 3.0 Unported (CC BY-SA 3.0)";
			case "CC BY-SA 4.0":
				return "Attribution-ShareAlike 4.0 Unported (CC BY-SA 4.0)";
			case "CC BY 3.0 BR":
				return "Attribution 3.0 Brazil (CC BY 3.0 BR)";
			case "CC BY 2.0":
				return "Attribution 2.0 Unported (CC BY 2.0)";
			case "CC BY 3.0":
				return "Attribution 3.0 Unported (CC BY 3.0)";
			case "CC BY 4.0":
				return "Attribution 4.0 Unported (CC BY 4.0)";
			case "CC BY 5.0":
				return "Attribution 5.0 Unported (CC BY 5.0)";
			default:
				return str;
		}
	}

	/**
	 * Case-sensitive substring test, so "CC BY", "CC BY-SA …" and "CC BY-ND …" all match, but "cc
	 * by 4.0" does not.
	 */
	public final boolean isCreativeCommons(@NotNull String item) {
		Intrinsics.checkNotNullParameter(item, "item");
		return StringsKt.contains((CharSequence) item, (CharSequence) "CC BY", false);
	}

	@NotNull
	public final String formatCredit(@NotNull String imgAttr) {
		Intrinsics.checkNotNullParameter(imgAttr, "imgAttr");
		List list = StringsKt.split((CharSequence) imgAttr, (new String[]{"§"}), false, 0);
		if (list.size() >= 2) {
			CharSequence licenseText = (CharSequence) list.get(1);
            String keyword = StringsKt.trim(licenseText).toString();
            if (AppUtils.INSTANCE.isValidString(keyword)) {
				String descriptor = licenseName(keyword);
				return this.isCreativeCommons(keyword) ? ("Creative Commons: " + descriptor) : descriptor;
			}
		}

		return "";
	}

	/**
	 * pos counts from 1, so with "a§CC BY 2.0±b§CC BY 4.0" pos 2 returns "b§CC BY 4.0". A pos past
	 * the last entry returns "". pos must be at least 1, because 0 would index -1 and throw.
	 */
	@NotNull
	public final String getImageNameAt(int pos) {
		//get imgAttribution string from pos, bearing in mind first is 1

		String imgName = "";
		if (!AppUtils.INSTANCE.isValidString(this.imgAttribution))
			return "";
		CharSequence attribText = (CharSequence)this.imgAttribution;
		String[] separators = new String[]{"±"};
		List list = StringsKt.split(attribText, separators, false, 0);

		if (list.isEmpty()) {
			return imgName;
		}
		if (pos - 1  < list.size())
			imgName = (String)list.get(pos - 1);

		return imgName;
	}

	public final int getScore() {
		return this.score;
	}

    /**
     * Flags are compared exactly and case-sensitively; a null flags value matches none of them,
     * and both the plain and "weekly" variants count.
     */
    public final boolean isImageQuestion() {
        return this.isImage() || this.isImageReverse();
    }

    public final boolean isImageReverse() {
        return Intrinsics.areEqual((Object)this.flags, (Object)"imgrev") || Intrinsics.areEqual((Object)this.flags, (Object)"weeklyimgrev");
    }

    public final boolean isImage() {
        return Intrinsics.areEqual((Object)this.flags, (Object)"img") || Intrinsics.areEqual((Object)this.flags, (Object)"weeklyimg");
    }

	/**
	 * The field value is appended as it stands, so it must already be a usable path segment; a
	 * null field yields the text "null". The system property quiz.media points the media address
	 * elsewhere (the stand-in).
	 */
	public final String getQuestionImageUrl() {
		return System.getProperty("quiz.media", "https://media.example") + "/" + question;
	}
	/**
	 * Uses the same base and "/" joining as getQuestionImageUrl, so the quiz.media property moves
	 * all five image links together.
	 */
	public final String getCorrectAnswerImageUrl() {
		return System.getProperty("quiz.media", "https://media.example") + "/" + correctAnswer;
	}
	public final String getWrongAnswer1ImageUrl() {
		return System.getProperty("quiz.media", "https://media.example") + "/" + wrongAnswer1;
	}
	public final String getWrongAnswer2ImageUrl() {
		return System.getProperty("quiz.media", "https://media.example") + "/" + wrongAnswer2;
	}
	public final String getWrongAnswer3ImageUrl() {
		return System.getProperty("quiz.media", "https://media.example") + "/" + wrongAnswer3;
	}

	/**
	 * Only plain image questions qualify, not reverse ones. The literal text "null", in any letter
	 * case, counts as no title.
	 */
	public final boolean hasImageTitle() {
		if (this.isImage() && AppUtils.INSTANCE.isValidString(this.imgTitle) && !StringsKt.equals(this.imgTitle, "null", true)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each block scans from the left while characters are <= ' ', then flips flg and scans from
	 * the right. For example, "  Paris \n" keeps indices 2..6, giving "Paris". An all-blank string
	 * leaves y one past x, so subSequence(y, x + 1) yields "". Null fields are left null.
	 */
	public final void trimFields() {
	    // strips leading and trailing characters <= ' ' from the text fields
	    if (this.question != null) {
            CharSequence cq = (CharSequence)this.question;
            int x = cq.length() - 1;
			int y = 0;
			boolean flg = false;

            while(y <= x) {
                char ch = cq.charAt(!flg ? y : x);
                boolean match = Intrinsics.compare(ch, 32) <= 0;
                if (!flg) {
                    if (match) {
                        ++y;
                    } else {
                        flg = true;
                    }
                } else if (match) {
                    --x;
                } else {
                    break;
                }
            }

            this.question = cq.subSequence(y, x + 1).toString();
        }

	    // The same scan is repeated for the correct answer and each wrong answer. The alt fields,
	    // hint and imgTitle are not trimmed.
	    if (this.correctAnswer != null) {
		    CharSequence cq = this.correctAnswer;
		    int x = cq.length() - 1;
		    int y = 0;
		    boolean flg = false;

		    while(y <= x) {
			    char ch = cq.charAt(!flg ? y : x);
			    boolean match = Intrinsics.compare(ch, 32) <= 0;
			    if (!flg) {
				    if (match) {
					    ++y;
				    } else {
					    flg = true;
				    }
			    } else if (match) {
				    --x;
			    } else {
				    break;
			    }
		    }

		    this.correctAnswer = cq.subSequence(y, x + 1).toString();
	    }

	    if (this.wrongAnswer1 != null) {
		    CharSequence cq = this.wrongAnswer1;
		    int x = cq.length() - 1;
		    int y = 0;
		    boolean flg = false;

		    while(y <= x) {
				char ch = cq.charAt(!flg ? y : x);
			    boolean match = Intrinsics.compare(ch, 32) <= 0;
			    if (!flg) {
				    if (match) {
					    ++y;
				    } else {
					    flg = true;
				    }
			    } else if (match) {
				    --x;
			    } else {
				    break;
			    }
		    }

		    this.wrongAnswer1 = cq.subSequence(y, x + 1).toString();
	    }

	    if (this.wrongAnswer2 != null) {
		    CharSequence cq = this.wrongAnswer2;
		    int x = cq.length() - 1;
		    int y = 0;
		    boolean flg = false;

		    while(y <= x) {
			    char ch = cq.charAt(!flg ? y : x);
			    boolean match = Intrinsics.compare(ch, 32) <= 0;
			    if (!flg) {
				    if (match) {
					    ++y;
				    } else {
					    flg = true;
				    }
			    } else if (match) {
				    --x;
			    } else {
				    break;
			    }
		    }

		    this.wrongAnswer2 = cq.subSequence(y, x + 1).toString();
	    }

	    if (this.wrongAnswer3 != null) {
		    CharSequence cq = this.wrongAnswer3;
		    int x = cq.length() - 1;
		    int y = 0;
			boolean flg = false;

		    while(y <= x) {
			    char ch = cq.charAt(!flg ? y : x);
			    boolean match = Intrinsics.compare(ch, 32) <= 0;
			    if (!flg) {
				    if (match) {
					    ++y;
				    } else {
					    flg = true;
				    }
			    } else if (match) {
				    --x;
			    } else {
				    break;
			    }
		    }

		    this.wrongAnswer3 = cq.subSequence(y, x + 1).toString();
	    }

	}

	/**
	 * Replacements run in this order over the fields listed in replaceInFields: "ß" to "ss", the
	 * low opening quote to "«", and "“" to "»".
	 */
	public final void normalizeQuotes() {
		replaceInFields("ß", "ss");
		replaceInFields("„", "«");
		replaceInFields("“", "»");
	}

    /**
     * Literal, case-sensitive replacement of every occurrence in the question, the four answers
     * and imgTitle. Null text fields stay null, and the alt fields and hint are untouched.
     */
    public final void replaceInFields(String old, String replacement) {
		Intrinsics.checkNotNullParameter(old, "old");
		Intrinsics.checkNotNullParameter(replacement, "new");

		this.question = this.question != null ? StringsKt.replace(this.question, old, replacement, false) : null;
		this.correctAnswer = this.correctAnswer != null ? StringsKt.replace(this.correctAnswer, old, replacement, false) : null;
		this.wrongAnswer1 = this.wrongAnswer1 != null ? StringsKt.replace(this.wrongAnswer1, old, replacement, false) : null;
		this.wrongAnswer2 = this.wrongAnswer2 != null ? StringsKt.replace(this.wrongAnswer2, old, replacement, false) : null;
		this.wrongAnswer3 = this.wrongAnswer3 != null ? StringsKt.replace(this.wrongAnswer3, old, replacement, false) : null;
		this.imgTitle = StringsKt.replace(this.imgTitle, old, replacement, false);
    }

	public final String getCredit() {
		return this.formatCredit(this.imgAttribution);
	}

	@NotNull
	public final String getAltAnswer() {
		return this.altAnswer;
	}

	public final void setAltAnswer(@NotNull String altAnswer) {
		Intrinsics.checkNotNullParameter(altAnswer, "<set-?>");
		this.altAnswer = altAnswer;
	}

    /**
     * Not idempotent: in modes 1 and 4 every call encrypts again, so a loaded question should pass
     * through it once; fromCursor calls it once before trimming.
     */
    public final void applyCipher() {
	    // When isRtl is set, no field is changed whatever the encryption mode is.
	    if (AppSettings.instance.isRtl()) {
	        return;
        }

        // the encryption mode decides which fields are encrypted or decrypted
        if (encryption == 1) {
            question = Cipher.INSTANCE.encrypt(question);
            correctAnswer = Cipher.INSTANCE.encrypt(correctAnswer);
            wikiLink = Cipher.INSTANCE.encrypt(wikiLink);

        } else if (encryption == 3) {
            question = Cipher.INSTANCE.decrypt(question);
            correctAnswer = Cipher.INSTANCE.decrypt(correctAnswer);
            wikiLink = Cipher.INSTANCE.decrypt(wikiLink);

        } else if (encryption == 4) {
            question = Cipher.INSTANCE.encrypt(question);
            correctAnswer = Cipher.INSTANCE.encrypt(correctAnswer);
            wrongAnswer1 = Cipher.INSTANCE.encrypt(wrongAnswer1);
            wrongAnswer2 = Cipher.INSTANCE.encrypt(wrongAnswer2);
            wrongAnswer3 = Cipher.INSTANCE.encrypt(wrongAnswer3);
            wikiLink = Cipher.INSTANCE.encrypt(wikiLink);

        } else if (encryption == 5) {
            question = Cipher.INSTANCE.decrypt(question);
            correctAnswer = Cipher.INSTANCE.decrypt(correctAnswer);
            wrongAnswer1 = Cipher.INSTANCE.decrypt(wrongAnswer1);
            wrongAnswer2 = Cipher.INSTANCE.decrypt(wrongAnswer2);
            wrongAnswer3 = Cipher.INSTANCE.decrypt(wrongAnswer3);
            wikiLink = Cipher.INSTANCE.decrypt(wikiLink);
        }
	}

	@NotNull
	public final String getAltQuestion() {
		return this.altQuestion;
	}

	public final void setAltQuestion(@NotNull String altQuestion) {
		Intrinsics.checkNotNullParameter(altQuestion, "<set-?>");
		this.altQuestion = altQuestion;
	}

	@NotNull
	public final String getAltWrongAnswer1() {
		return this.altWrongAnswer1;
	}

	public final void setAltWrongAnswer1(@NotNull String altWrongAnswer1) {
		Intrinsics.checkNotNullParameter(altWrongAnswer1, "<set-?>");
		this.altWrongAnswer1 = altWrongAnswer1;
	}

	@NotNull
	public final String getAltWrongAnswer2() {
		return this.altWrongAnswer2;
	}

	public final void setAltWrongAnswer2(@NotNull String altWrongAnswer2) {
		Intrinsics.checkNotNullParameter(altWrongAnswer2, "<set-?>");
		this.altWrongAnswer2 = altWrongAnswer2;
	}

	@NotNull
	public final String getAltWrongAnswer3() {
		return this.altWrongAnswer3;
	}

	public final void setAltWrongAnswer3(@NotNull String altWrongAnswer3) {
		Intrinsics.checkNotNullParameter(altWrongAnswer3, "<set-?>");
		this.altWrongAnswer3 = altWrongAnswer3;
	}

    public final long getParentLangId() {
        return this.parentLangId;
    }

    public final void setParentLangId(long parentLangId) {
        this.parentLangId = parentLangId;
    }

    public final boolean getHidden() {
        return this.hidden;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Only the exact value 1 counts; other non-zero values read as unseen.
     */
    public final boolean isSeen() {
        return this.wasSeen == 1;
    }

    /**
     * A weekly-challenge question, played by everyone on the same date with the solutions shown
     * afterwards.
     */
    public final boolean isHeadToHead() {
        return AppUtils.INSTANCE.isValidString(this.weeklyChallengeDate);
    }

    public final int getEditId() {
        return this.editId;
    }

    public final void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * A question can be shown once it has its text and its right answer.
     */
    public final boolean isDisplayable() {
        AppUtils utils = AppUtils.INSTANCE;
        return utils.isValidString(this.question) && utils.isValidString(this.correctAnswer);
    }

    /**
     * The cloud id as text; AnswerRecord.Loader keeps one unsent log per key.
     */
    public final String getKey() {
        return String.valueOf(this.cloudId);
    }

    public final void setWasSeen(int wasSeen) {
        this.wasSeen = wasSeen;
    }

    public final int getEncryption() {
        return this.encryption;
    }

    public final void setEncryption(int encryption) {
        this.encryption = encryption;
    }

    public final boolean isSynced() {
        return this.synced;
    }

    public final void setSynced(boolean synced) {
        this.synced = synced;
    }

    public final boolean isReviewed() {
        return this.reviewed;
    }

    public final void setReviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    @NotNull
    public final String getRegion() {
        return this.region;
    }

    public final void setRegion(@NotNull String region) {
        Intrinsics.checkNotNullParameter(region, "<set-?>");
        this.region = region;
    }

    @NotNull
    public final String getLanguage() {
        return this.language;
    }

    public final void setLanguage(@NotNull String language) {
        Intrinsics.checkNotNullParameter(language, "<set-?>");
        this.language = language;
    }

    @Nullable
    public final String getWeeklyChallengeDate() {
        return this.weeklyChallengeDate;
    }

    public final void setWeeklyChallengeDate(@Nullable String weeklyChallengeDate) {
        this.weeklyChallengeDate = weeklyChallengeDate;
    }

    @NotNull
    public final String getHint() {
        return this.hint;
    }

    public final boolean isSkipped() {
        return this.skipped;
    }

    public final void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public final long getProLevel() {
        return this.proLevel;
    }

    public final void setProLevel(long proLevel) {
        this.proLevel = proLevel;
    }

    public final boolean isAnswered() {
        return this.answered;
    }

    public final void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public final boolean isBookmarked() {
        return this.bookmarked;
    }

    public final void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public final boolean isFavorite() {
        return this.favorite;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final int getChecked() {
        return this.checked;
    }

    public final void setChecked(int checked) {
        this.checked = checked;
    }

    @NotNull
    public final String getDateGt() {
        return this.dateGt;
    }

    public final void setDateGt(@NotNull String dateGt) {
        Intrinsics.checkNotNullParameter(dateGt, "<set-?>");
        this.dateGt = dateGt;
    }

    @NotNull
    public final String getLocalStatus() {
        return this.localStatus;
    }

    public final void setLocalStatus(@NotNull String localStatus) {
        Intrinsics.checkNotNullParameter(localStatus, "<set-?>");
        this.localStatus = localStatus;
    }

    public final void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public final long getCloudId() {
        return this.cloudId;
    }

    public final void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    @NotNull
    public final String getCategory() {
        return this.category;
    }

    public final void setCategory(@NotNull String category) {
        Intrinsics.checkNotNullParameter(category, "<set-?>");
        this.category = category;
    }

    @Nullable
    public final String getQuestion() {
        return this.question;
    }

    public final void setQuestion(@Nullable String question) {
        this.question = question;
    }

    @Nullable
    public final String getCorrectAnswer() {
        return this.correctAnswer;
    }

    public final void setCorrectAnswer(@Nullable String correctAnswer) {
        this.correctAnswer = correctAnswer;
    }

    @Nullable
    public final String getWrongAnswer1() {
        return this.wrongAnswer1;
    }

    public final void setWrongAnswer1(@Nullable String wrongAnswer1) {
        this.wrongAnswer1 = wrongAnswer1;
    }

    @Nullable
    public final String getWrongAnswer2() {
        return this.wrongAnswer2;
    }

    public final void setWrongAnswer2(@Nullable String wrongAnswer2) {
        this.wrongAnswer2 = wrongAnswer2;
    }

    @Nullable
    public final String getWrongAnswer3() {
        return this.wrongAnswer3;
    }

    public final void setWrongAnswer3(@Nullable String wrongAnswer3) {
        this.wrongAnswer3 = wrongAnswer3;
    }

    public final int getRating() {
        return this.rating;
    }

    public final void setRating(int rating) {
        this.rating = rating;
    }

    public final long getTimesUpdated() {
        return this.timesUpdated;
    }

    public final void setTimesUpdated(long timesUpdated) {
        this.timesUpdated = timesUpdated;
    }

    @Nullable
    public final String getFlags() {
        return this.flags;
    }

    public final void setFlags(@Nullable String flags) {
        this.flags = flags;
    }

    @Nullable
    public final String getWikiLink() {
        return this.wikiLink;
    }

    public final void setWikiLink(@Nullable String wikiLink) {
        this.wikiLink = wikiLink;
    }

    @NotNull
    public final String getPercentText() {
        int percent = this.percentCorrect;
        // For example, -5 gives "0%" and 73 gives "73%"; values above 100 are not clamped.
        return percent < 0 ? "0%" : percent + "%";
    }

    public final int getPercentCorrect() {
        return this.percentCorrect;
    }

    public final void setPercentCorrect(int percentCorrect) {
        this.percentCorrect = percentCorrect;
    }

    /**
     * Picks the link in this order. First comes wikiLink, if it starts with "http". Next is
     * searchText, sent to Google when the app language is neither English nor German and to
     * Wikipedia for those two. Last is correctAnswer. Terms are URL-encoded before they are
     * appended.
     */
    @NotNull
    public final String getWikiUrl() {
        // link may be null here because the wikiLink setter accepts null.
        String link = this.wikiLink;
        CharSequence searchTerm = (CharSequence)this.searchText;
        AppUtils utils = AppUtils.INSTANCE;
        if (utils.isValidString(link)) {
            Intrinsics.checkNotNull(link);
            CharSequence codeKey = (CharSequence)link;
            // Case-sensitive prefix test, so "HTTP…" fails. A wikiLink without the prefix is
            // ignored and is not used as a search term.
            if (StringsKt.startsWith((CharSequence)codeKey, "http", false)) {
                return link;
            }
        }
        if (utils.isValidString((String)searchTerm)) {
            AppSettings settings = AppSettings.instance;
            // Uri.encode escapes the term before it is appended, so spaces and '&' cannot break
            // the query.
            if (!settings.isEnglish() && !settings.isGerman()) {
                return FACTORY.googleSearchUrl(settings.getLanguage()) + Uri.encode(searchTerm.toString());
            } else {
                return FACTORY.wikipediaUrl(settings.getLanguage()) + Uri.encode(searchTerm.toString());
            }
        } else {
            String answer = this.correctAnswer;
            // A null correctAnswer throws here, so this branch needs the answer to be set.
            Intrinsics.checkNotNull(answer);
            // An answer shorter than 3 characters or one isNumeric accepts goes to the English
            // full-text search instead of an article path. For example, "42" goes to the search
            // page, while "Paris" gives the article path in the app language.
            if (answer.length() >= 3 && !utils.isNumeric(this.correctAnswer)) {
                return FACTORY.wikipediaUrl(AppSettings.instance.getLanguage()) + Uri.encode(this.correctAnswer);
            } else {
                return "https://en.wikipedia.org/w/index.php?title=Special:Search&ns0=1&fulltext=Search&search=" + Uri.encode(this.correctAnswer);
            }
        }
    }

    @NotNull
    public final String getSearchText() {
        return this.searchText;
    }

    public final void setSearchText(@NotNull String searchText) {
        Intrinsics.checkNotNullParameter(searchText, "<set-?>");
        this.searchText = searchText;
    }

    public static final class QuestionFactory {
	    private QuestionFactory() {
	    }

	    public QuestionFactory(DefaultConstructorMarker marker) {
	        this();
	    }

	    @NotNull
	    public final String googleSearchUrl(String ln) {
		    if (Intrinsics.areEqual((Object)ln, (Object)"eng")) {
				return "https://www.google.com/search?q=";
			} else if (Intrinsics.areEqual((Object)ln, (Object)"ger")) {
				return "https://www.google.de/search?q=";
            } else if (Intrinsics.areEqual((Object)ln, (Object)"spa")) {
                return "https://www.google.es/search?q=";
		    } else if (Intrinsics.areEqual((Object)ln, (Object)"fra") || Intrinsics.areEqual((Object)AppSettings.instance.getLanguage(), (Object)"fre")) {
				return "https://www.google.fr/search?q=";
		    } else if (Intrinsics.areEqual((Object)ln, (Object)"ita")) {
		    return "https://www.google.it/search?q=";
		} else if (Intrinsics.areEqual((Object)ln, (Object)"rus")) {
		    return "https://www.google.ru/search?q=";
		    }
		    return "https://www.google.com/search?q=";
	    }

	    @NotNull
	    public final String wikipediaUrl(String ln) {
		    if (Intrinsics.areEqual(ln, "eng")) {
			    return "https://en.wikipedia.org/wiki/";
		    } else if (Intrinsics.areEqual(ln, "ger")) {
			    return "https://de.wikipedia.org/wiki/";
		    } else if (Intrinsics.areEqual(ln, "spa")) {
			    return "https://es.wikipedia.org/wiki/";
		    } else if (Intrinsics.areEqual(ln, "fra") || Intrinsics.areEqual(AppSettings.instance.getLanguage(), "fre")) {
			    return "https://fr.wikipedia.org/wiki/";
		    } else if (Intrinsics.areEqual(ln, "ita")) {
			    return "https://it.wikipedia.org/wiki/";
		    } else if (Intrinsics.areEqual(ln, "rus")) {
			    return "https://ru.wikipedia.org/wiki/";
			} else if (Intrinsics.areEqual(ln, "por")) {
				return "https://pt.wikipedia.org/wiki/";
		    } else {
			    return "https://en.wikipedia.org/wiki/";
		    }

	    }

	    @NotNull
	    public final Question fromCursor(@Nullable Cursor c) {
		    Question question = new Question();
		    Intrinsics.checkNotNull(c);
		    // The local row id and the cloud id are kept apart; getKey uses only the cloud id.
		    question.setRowId(c.getLong(c.getColumnIndexOrThrow("_id")));
		    question.setQuestion(c.getString(c.getColumnIndexOrThrow("Question")));
		    question.setCorrectAnswer(c.getString(c.getColumnIndexOrThrow("CorrectAnswer")));
		    question.setCategory(c.getString(c.getColumnIndexOrThrow("Category")));
		    question.setWrongAnswer1(c.getString(c.getColumnIndexOrThrow("WA1")));
		    question.setWrongAnswer2(c.getString(c.getColumnIndexOrThrow("WA2")));
		    question.setWrongAnswer3(c.getString(c.getColumnIndexOrThrow("WA3")));
		    question.setCloudId(c.getLong(c.getColumnIndexOrThrow("cloud_id")));
		    question.setPercentCorrect(c.getInt(c.getColumnIndexOrThrow("percent")));
		    if (question.getPercentCorrect() < 0) {
				question.setPercentCorrect(50);
			}

		    // Type 0 is Cursor.FIELD_TYPE_NULL, so a null column keeps the default 1, which the
		    // clamp below then raises to 10. A stored 25 is kept.
		    if (c.getType(c.getColumnIndexOrThrow("timesUpdated")) != 0) {
				question.setTimesUpdated(c.getLong(c.getColumnIndexOrThrow("timesUpdated")));
			}


			if (question.getTimesUpdated() < 10L) {
				question.setTimesUpdated(10L);
			}
		    question.setParentLangId(c.getLong(c.getColumnIndexOrThrow("parent_lang_id")));
		    question.setRating(c.getInt(c.getColumnIndexOrThrow("rating")));
		    question.setLocalStatus(c.getString(c.getColumnIndexOrThrow("localStatus")));
		    question.setDateGt(c.getString(c.getColumnIndexOrThrow("dateGT")));
		    question.setLanguage(c.getString(c.getColumnIndexOrThrow("Language")));
            String region = c.getString(c.getColumnIndexOrThrow("region"));
            question.setRegion(region == null ? "" : region);
		    question.setWikiLink(c.getString(c.getColumnIndexOrThrow("wikiLink")));
		    String searchText = c.getString(c.getColumnIndexOrThrow("searchText"));
		    // A null searchText column throws NullPointerException here, so that column must be
		    // non-null; imgTitleQ below has the same rule.
		    Intrinsics.checkNotNullExpressionValue(searchText, "c.getString(c.getColumnI…w(DBAdapter.SEARCH_TEXT))");
		    question.setSearchText(searchText);
		    question.setWeeklyChallengeDate(c.getString(c.getColumnIndexOrThrow("weeklyChallengeDate")));
		    question.setChecked(c.getInt(c.getColumnIndexOrThrow("checked")));
            if(c.getColumnIndex("wasSeen") != -1) {
                question.setWasSeen(c.getInt(c.getColumnIndexOrThrow("wasSeen")));
            }
		    // flags is stored as "" rather than null, so the image-flag checks see a string.
		    question.setFlags(AppUtils.INSTANCE.nullToEmpty(c.getString(c.getColumnIndexOrThrow("flags"))));

            question.setEncryption(c.getInt(c.getColumnIndexOrThrow("isEncrypted")));
            AppSettings s = AppSettings.instance;
            // Alternate texts load only when isRtl is set and q_alt1 exists. Once q_alt1 is
            // present, the a_alt1 and WA*_alt1 columns must exist and be non-null.
            if (s.isRtl() && c.getColumnIndex("q_alt1") >= 0) {
                String altQuestion = c.getString(c.getColumnIndexOrThrow("q_alt1"));
                Intrinsics.checkNotNullExpressionValue(altQuestion, "c.getString(c.getColumnI…rThrow(DBAdapter.Q_ALT1))");
                question.setAltQuestion(altQuestion);
                String altAnswer = c.getString(c.getColumnIndexOrThrow("a_alt1"));
                Intrinsics.checkNotNullExpressionValue(altAnswer, "c.getString(c.getColumnI…rThrow(DBAdapter.A_ALT1))");
                question.setAltAnswer(altAnswer);
                String altWrongAnswer1 = c.getString(c.getColumnIndexOrThrow("WA1_alt1"));
                Intrinsics.checkNotNullExpressionValue(altWrongAnswer1, "c.getString(c.getColumnI…hrow(DBAdapter.WA1_ALT1))");
			    question.setAltWrongAnswer1(altWrongAnswer1);
			    String altWrongAnswer2 = c.getString(c.getColumnIndexOrThrow("WA2_alt1"));
			    Intrinsics.checkNotNullExpressionValue(altWrongAnswer2, "c.getString(c.getColumnI…hrow(DBAdapter.WA2_ALT1))");
			    question.setAltWrongAnswer2(altWrongAnswer2);
			    String altWrongAnswer3 = c.getString(c.getColumnIndexOrThrow("WA3_alt1"));
			    Intrinsics.checkNotNullExpressionValue(altWrongAnswer3, "c.getString(c.getColumnI…hrow(DBAdapter.WA3_ALT1))");
			    question.setAltWrongAnswer3(altWrongAnswer3);
            }

            String imgTitle = c.getString(c.getColumnIndexOrThrow("imgTitleQ"));
            Intrinsics.checkNotNullExpressionValue(imgTitle, "c.getString(c.getColumnI…row(DBAdapter.IMGTITLEQ))");
            question.setImgTitle(imgTitle);

		    question.setAttribute(c.getInt(c.getColumnIndexOrThrow("attribute")));

			//Add image attribution
		    if (c.getColumnIndex("imgattribution") >= 0) {
				String imgAttribution = c.getString(c.getColumnIndexOrThrow("imgattribution"));
				question.setImgAttribution(imgAttribution != null ? imgAttribution : "");
			}
            // Extra logging for two fixed cloud ids; it does not change the question.
            if (question.getCloudId() == 46082L || question.getCloudId() == 37655L) {
                AppUtils.INSTANCE.logDebug("nnn q.isEncrypted " + question.getEncryption());
                AppUtils.INSTANCE.logDebug("nnn question " + question.getQuestion());
                AppUtils.INSTANCE.logDebug("nnn cloudID " + question.getCloudId());
                AppUtils.INSTANCE.logDebug("nnn Consts.isSuperUser " + s.isRtl());
            }
            // The cipher runs on the raw column values, so trimming and quote replacement act on
            // its output rather than on the stored text.
            question.applyCipher();
		    question.trimFields();

		    // normalizeQuotes runs only for Swiss and Liechtenstein German (ss for ß, «» quotes) and
		    // never when isRtl is set.
		    if ((s.isGermanSwiss() || s.isGermanLiechtenstein()) && !s.isRtl()) {
			    question.normalizeQuotes();
		    }
		    return question;
	    }

  /**
   * The JSON keys differ from the column names (searchTerm, parentLangID, percentCorrect,
   * lower-case wa*_alt1). Unlike fromCursor, this path skips applyCipher, normalizeQuotes and the
   * percent and timesUpdated clamps.
   */
  public final Question fromJson(JSONObject json) {
            Intrinsics.checkNotNullParameter((Object)json, "json");
          Question question = new Question();

          try {
            // These getters throw JSONException for a missing key. The catch below swallows it, so
            // a short object yields a question with the fields up to that key set and the rest at
            // their defaults.
            question.setCloudId(json.getLong("_id"));
            question.setCategory(json.getString("Category"));
            question.setQuestion(json.getString("Question"));
            question.setCorrectAnswer(json.getString("CorrectAnswer"));
            question.setWrongAnswer1(json.getString("WA1"));
            question.setWrongAnswer2(json.getString("WA2"));
            question.setWrongAnswer3(json.getString("WA3"));
            question.setRating(json.getInt("rating"));
            question.setLanguage(json.getString("Language"));
            question.setRegion(json.getString("region"));
            question.setFlags(json.getString("flags"));
            question.setTimesUpdated(json.getLong("timesUpdated"));
            question.setWikiLink(json.getString("wikiLink"));

            question.setSearchText(json.getString("searchTerm"));
            question.setParentLangId(json.getLong("parentLangID"));
            question.setPercentCorrect(json.getInt("percentCorrect"));
            if (json.has("weeklyChallengeDate")) {
              question.setWeeklyChallengeDate(json.getString("weeklyChallengeDate"));
            }

            if (json.has("dateGT")) {
              question.setDateGt(json.getString("dateGT"));
            }

            if (json.has("checked")) {
              question.setChecked(json.getInt("checked"));
            }

            // The attribution is optional; when the key is absent it stays "" and only a debug
            // line is written.
            if (json.has("imgattribution")) {
                String imgAttribution = json.getString("imgattribution");
	            question.setImgAttribution(imgAttribution != null ? imgAttribution : "");
	            if (question.getCloudId() == 63035L) {
		            AppUtils.INSTANCE.logDebug("hhh has JSON: imgattr: " + question.getImgAttribution());
	            }
            } else {
	            AppUtils.INSTANCE.logDebug("hhh ERROR HAS NO IMG ATTR");
            }

            // Alternate texts load only when isRtl is set and q_alt1 is present, after which the
            // a_alt1 and wa*_alt1 keys are required.
            if (AppSettings.instance.isRtl() && json.has("q_alt1")) {
                question.setAltQuestion(json.getString("q_alt1"));
                String altAnswer = json.getString("a_alt1");
                Intrinsics.checkNotNullExpressionValue(altAnswer, "json.getString(\"a_alt1\")");
                question.setAltAnswer(altAnswer);
                String altWrongAnswer1 = json.getString("wa1_alt1");
                Intrinsics.checkNotNullExpressionValue(altWrongAnswer1, "json.getString(\"wa1_alt1\")");
                question.setAltWrongAnswer1(altWrongAnswer1);
                String altWrongAnswer2 = json.getString("wa2_alt1");
                Intrinsics.checkNotNullExpressionValue(altWrongAnswer2, "json.getString(\"wa2_alt1\")");
                question.setAltWrongAnswer2(altWrongAnswer2);
                String altWrongAnswer3 = json.getString("wa3_alt1");
                Intrinsics.checkNotNullExpressionValue(altWrongAnswer3, "json.getString(\"wa3_alt1\")");
                question.setAltWrongAnswer3(altWrongAnswer3);
            }

            if (json.has("imgTitleQ")) {
                String imgTitle = json.getString("imgTitleQ");
                Intrinsics.checkNotNullExpressionValue(imgTitle, "json.getString(\"imgTitleQ\")");
				question.setImgTitle(imgTitle);
            }

            if (json.has("attribute")) {
                question.setAttribute(json.getInt("attribute"));
            }

            // Only the exact flag "pro" sets proLevel to 1; every other flag leaves it at 0.
            if (question.getFlags() != null && Intrinsics.areEqual(question.getFlags(), "pro")) {
              question.setProLevel(1L);
            }

		      // This runs inside the try, so trimming is skipped when any earlier required key
		      // fails.
		      question.trimFields();
          } catch (Exception e) {
						e.printStackTrace();
          }

          return question;
        }

		}

}
