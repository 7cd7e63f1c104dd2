/*
 * Formats and parses timestamps in ISO 8601 form with milliseconds and a colon-separated zone
 * offset, and formatting is always in UTC. Formatting lets SimpleDateFormat write a four-digit
 * offset and then inserts the colon. Parsing reads the date and time with a strict
 * SimpleDateFormat, then reads the optional fraction and the required zone designator by hand.
 */
package tellevia.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class ISO8601DateFormat extends DateFormat {
	private static final long serialVersionUID = 0;

	/**
	 * If any argument is null, nothing is written and toAppendTo is returned as given. Otherwise a
	 * new buffer holding the appended text is returned.
	 */
	public StringBuffer format(Date date,
							   StringBuffer toAppendTo,
							   FieldPosition fieldPosition) {
		if(date != null && toAppendTo != null && fieldPosition != null) {
			DateFormat f =
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			f.setTimeZone(new SimpleTimeZone(0, "UTC"));

			String s = f.format(date, toAppendTo, fieldPosition).toString();
			if(s.length() >= 5) {  //処理がうまくいかなかった場合は何もしない
				char sign = s.charAt(s.length() - 5);
				char hour1 = s.charAt(s.length() - 4);
				char hour2 = s.charAt(s.length() - 3);
				char minute1 = s.charAt(s.length() - 2);
				char minute2 = s.charAt(s.length() - 1);
				if((sign == '+' || sign == '-') && Character.isDigit(hour1) &&
				   Character.isDigit(hour2) && Character.isDigit(minute1) &&
				   Character.isDigit(minute2)) {
					// Turns a trailing offset such as +0000 into +00:00 by cutting off the last
					// two digits and adding them back after a colon.
					return new StringBuffer(s.substring(0, s.length() - 2) +
											   ':' + minute1 + minute2);
				}
			}
			return new StringBuffer(s);
		}
		else return toAppendTo;
	}

	/**
	 * Returns null on any failure and leaves pos where it was. On success pos ends just past the
	 * zone designator.
	 */
	public Date parse(String source,
					  ParsePosition pos) {
		DateFormat baseFormat =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		baseFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
		baseFormat.setLenient(false);

		// Parsing stops after the seconds, so p then points at the fraction or the zone
		// designator.
		ParsePosition basePos = new ParsePosition(pos.getIndex());
		Date d = baseFormat.parse(source, basePos);
		if(d == null) return null;
		String s = source;
		int p = basePos.getIndex();

		if(p < s.length()) {
			//mssを処理
			if(s.charAt(p) == '.') {
				p++;
				int startSubsecIndex = p;
				long milliSec = 0;
				// The first three fraction digits are weighted 100, 10 and 1. Later digits get
				// factor 0, so they are consumed but ignored: .5 adds 500 ms and .1234 adds 123
				// ms.
				int factor = 100;
				while(p < s.length()) {
					char ch = s.charAt(p);
					if(!Character.isDigit(ch)) break;
					int n = Character.digit(ch, 10);
					milliSec += n * factor;
					factor /= 10;
					p++;
				}
				d = new Date(d.getTime() + milliSec);
			}

			// A zone designator is required, so text that ends after the seconds or the fraction
			// is rejected.
			if(p >= s.length()) return null;
			char ch = s.charAt(p);
			p++;
			if(ch != 'Z') { //zuluでなければ時差を処理
				//時差が新厳密に表記されていなければ処理を中止
				if(s.length() - p < 5 || s.charAt(p + 2) != ':')
					return null;
				long sign;
				if(ch == '+')
					sign = 1;
				else if(ch == '-')
					sign = -1;
				else
					return null;
				char hour1 = s.charAt(p);
				char hour2 = s.charAt(p + 1);
				char minute1 = s.charAt(p + 3);
				char minute2 = s.charAt(p + 4);
				if(!Character.isDigit(hour1) || !Character.isDigit(hour2) ||
				   !Character.isDigit(minute1) || !Character.isDigit(minute2))
					return null;
				long hours =
					Character.digit(hour1, 10) * 10 +
					Character.digit(hour2, 10);
				long minutes =
					Character.digit(minute1, 10) * 10 +
					Character.digit(minute2, 10);

				// The base time was read as UTC, so the offset is subtracted. For +09:00, sign is
				// 1, hours is 9 and minutes is 0, which moves the instant nine hours earlier.
				d = new Date(d.getTime() - sign * 1000 * 60 * minutes -
							  sign * 1000 * 60 * 60 * hours);
				// Skips hh:mm so that pos lands right after the offset.
				p += 5;
			}
			pos.setIndex(p);
			return d;
		}
		else return null;
	}
}
