/*
 * Loads the Hebrew interface text and a handful of display settings for a visual voicemail client,
 * as one long run of put calls on the resources field that the class gets from ResourceBundle.
 * Each call pairs a string key with a string value. All the work happens in the constructor, so
 * the full set exists once an instance is built and nothing is computed later. Many values are
 * templates whose tokens, such as {0}, {1}, $CLIENT_TEXT$, <LANG_CODE> and the %-codes, must
 * survive any rewording. The TXT_WIZARD_STAGE entries also carry a button and action syntax whose
 * numeric targets name other stage keys in this same constructor.
 */
package com.lanretec.resource;

/**
 * The constructor is the only member and takes no arguments. It is one straight sequence of put
 * calls with no branch or loop, so building an instance always registers every key below. The
 * values hold Hebrew characters directly in the source, so the file must be compiled with a source
 * encoding that matches the saved file. Otherwise the ASCII keys still match while every Hebrew
 * value comes out garbled.
 */
public class RC_he extends ResourceBundle { public RC_he() { 
// These five caption keys have the same value, and so do TXT_ERROR_CAPTION and
// TXT_VVM_LOCK_SCREEN_TITLE. Each is still its own key, so one caption can be reworded without
// touching the others.
resources.put("TXT_ABOUT_SHORT_CAPTION", "תא קולי"); 
resources.put("TXT_SOUNDS_SHORT_CAPTION", "תא קולי"); 
resources.put("TXT_INFO_SHORT_CAPTION", "תא קולי"); 
resources.put("TXT_EULA_SHORT_CAPTION", "תא קולי"); 
resources.put("TXT_APP_SHORT_CAPTION", "תא קולי"); 
// The text is split into lines by \n, and {0} sits on the version line. In Java source, \\ yields
// one backslash, so the stored text reads backslash followed by {P^0}; the wizard stages use {P^0}
// with no backslash. The link token after it has three caret-separated fields inside braces. The
// \" puts a literal double quote inside the Hebrew abbreviation; dropping that backslash would end
// the literal early and stop compilation.
resources.put("TXT_ABOUT_TRIAL", "אודות\n"+
"התא קולי הויזואלי.\n"+
"גרסה {0}\n"+
"\\{P^0}\n"+
"כל הזכויות שמורות, אקמה בע\"מ\n"+
"\\{L^www.acmevoice.example^http://www.acmevoice.example}" );
// Holds exactly the same text as TXT_ABOUT_TRIAL, character for character. A change made to one of
// the two is not carried over to the other.
resources.put("TXT_ABOUT_REG", "אודות\n"+
"התא קולי הויזואלי.\n"+
"גרסה {0}\n"+
"\\{P^0}\n"+
"כל הזכויות שמורות, אקמה בע\"מ\n"+
"\\{L^www.acmevoice.example^http://www.acmevoice.example}" );
resources.put("TXT_CHANGE", "שנה" );
resources.put("TXT_SYNCINTERVAL_NONE", "בדחיפה" );
resources.put("TXT_SYNCINTERVAL_30SEC", "30 שניות" );
resources.put("TXT_SYNCINTERVAL_5MIN", "5 דקות" );
resources.put("TXT_SYNCINTERVAL_30MIN", "30 דקות" );
resources.put("TXT_USERNAME", "שם משתמש" );
resources.put("TXT_PASSWORD", "סיסמא" );
resources.put("TXT_SERVERADDRESS", "כתובת שרת" );
resources.put("TXT_SERVERPORT", "יציאת שרת" );
resources.put("TXT_SYNCINTERVAL", "תדירות סנכרון" );
resources.put("TXT_ERROR_GENERAL", "תקלת מערכת. לתמיכה התקשר לשירות לקוחות." );
resources.put("TXT_ERROR_CAPTION", "תא קולי" );
resources.put("TXT_CMD_HELP", "עזרה" );
resources.put("TXT_PLEASEWAIT", "אנא המתן..." );
resources.put("TXT_PROTOCOL", "פרוטוקול" );
resources.put("TXT_VOICEMSG", "הודעה קולית" );
resources.put("TXT_CMDPLAY", "נגן" );
resources.put("TXT_REPLY", "השב" );
resources.put("TXT_FORWARD", "העבר" );
resources.put("TXT_CMDDELETE", "מחק" );
resources.put("TXT_CMDADD_TO_CONTACTS", "שמור באנשי קשר" );
resources.put("TXT_CBABACK", "חזור" );
resources.put("TXT_CMDOK", "אשר" );
resources.put("TXT_CBACANCEL", "בטל" );
resources.put("TXT_LOUD_SPEAKER", "רמקול" );
resources.put("TXT_HANDSET_SPEAKER", "מכשיר" );
resources.put("TXT_CMDYES", "כן" );
resources.put("TXT_CMDNO", "לא" );
resources.put("TXT_PRIVATE_NUMBER", "מספר פרטי" );
resources.put("TXT_PROTOCOL_SETTING", "הגדרות פרוטוקול" );
resources.put("TXT_GREETINGS", "פתיחים קוליים" );
resources.put("TXT_ROAMING", "בשימוש בחו\"ל" );
resources.put("TXT_CHANGE_PIN", "שינוי / הגדר PIN" );
resources.put("TXT_CMD_ABOUT", "אודות" );
resources.put("TXT_ROAMING_NORMAL", "אפשר תמיד" );
resources.put("TXT_ROAMING_ASK_ONCE", "שאל פעם אחת" );
// The key is matched as a literal string, so it must stay spelled exactly as written here, as must
// TXT_TIMEBOMP_EXPIRED and TXT_SHORT_FEBUARY further down.
resources.put("TXT_ROAMING_ALWASY_ASK", "אשר תמיד" );
resources.put("TXT_PIN_QUERY", "הכנס סיסמת כניסה" );
resources.put("TXT_PIN_RETYPE_QUERY", "אשר סיסמת כניסה" );
resources.put("TXT_PIN_RETYPE_ERROR", "סיסמת הכניסה אינה זהה, אנא נסה שנית" );
resources.put("TXT_GREETING_DEFAULT", "ברירת מחדל בשרת" );
resources.put("TXT_GREETING_NORMAL", "אישית" );
resources.put("TXT_GREETING_VS", "חתימה קולית" );
resources.put("TXT_GREETING_TEMP", "זמני" );
resources.put("TXT_ACTIVATE_GREETING", "הפוך לפעיל" );
resources.put("TXT_RECORD_GREETING", "הקלט" );
resources.put("TXT_DELETE_GREETING", "מחק" );
resources.put("TXT_PLAY_GREETING", "השמע" );
resources.put("TXT_CBARECORD", "הקלט" );
resources.put("TXT_CBASTOP", "עצור" );
resources.put("TXT_ACTIVATE_QUERY", "להפוך פתיח קולי זה לפעיל?" );
resources.put("TXT_ADDGREETING_QUERY", "להקליט פתיח קולי?" );
resources.put("TXT_DEACTIVATE", "ביטול הפעלה" );
resources.put("TXT_ADDGREETING", "הוספת פתיח" );
resources.put("TXT_KEEPRECORDING_QUERY", "לשמור הקלטת פתיח קולי?" );
resources.put("TXT_CMDEXIT", "יציאה" );
resources.put("TXT_EXIT", "יציאה" );
resources.put("TXT_CMDSORT", "מיין" );
resources.put("TXT_CMDBYDATE", "לפי תאריך" );
resources.put("TXT_CMDBYSENDER", "לפי שם" );
// {0} stands inside the sentence, between a word before it and the unit word after it. A
// translation may move it but must keep exactly this token.
resources.put("TXT_DATE_LASTHOUR", "לפני {0} דקות" );
resources.put("TXT_DATE_TODAY", "היום" );
resources.put("TXT_DATE_YESTERDAY", "אתמול" );
resources.put("TXT_DELETEMSG", "למחוק הודעה?" );
resources.put("TXT_TAB_SERVERMSGS", "הודעות נכנסות" );
resources.put("TXT_TAB_SAVEDMSGS", "בארכיון" );
resources.put("TXT_CMDSETTINGS", "הגדרות" );
resources.put("TXT_INVALID_LICENSE", "רישיון לא תקף" );
resources.put("TXT_TIMEBOMP_EXPIRED", "פג תוקף תקופת הניסיון" );
resources.put("TXT_ACTIVATED", "פעיל" );
resources.put("TXT_UNACTIVATED", "לא פעיל" );
resources.put("TXT_ACTIVATION_MSG", "מבצע הפעלה של תא ההודעות, אנא המתן..." );
resources.put("TXT_GREETING_SYNC_WAIT", "מסנכרן פתיחים קוליים, אנא המתן..." );
resources.put("TXT_ERROR_GREETING_SYNC", "תקלה בסינכרון פתיחים קוליים. אנא נסה שנית מאוחר יותר." );
resources.put("TXT_GREETING_BUSY", "עסוק" );
resources.put("TXT_GREETING_NOANSWER", "אין תשובה" );
resources.put("TXT_GREETING_AFTERHOURS", "לאחר שעות עבודה" );
resources.put("TXT_CMDSELECT", "בחר" );
resources.put("TXT_CBASAVE", "סיום" );
resources.put("TXT_ERROR_INSTALL_WHILE_OFFLINE", "אין כיסוי רשת. ההתקנה תתחדש לאחר שהכיסוי ישוב." );
resources.put("TXT_OFFLINE_MSG", "מכשירך נמצא זמנית באיזור ללא כיסוי רשת. אנא נסה שנית מאוחר יותר." );
resources.put("TXT_ERROR_CANT_SYNC", "לא ניתן לסנכרן. ההגדרות אינן נכונות או שהרישום בשרת לא הושלם." );
resources.put("TXT_ERROR_WRONG_SETTINGS", "הגדרות פרוטוקול שגויות או לא שלמות!" );
resources.put("TXT_ERROR_LICENSE_SERVER", "לא ניתן להתחבר אל שרת הרישוי. אנא בדוק את נקודת הגישה שנבחרה." );
resources.put("TXT_OLD_PIN_QUERY", "הזן קוד PIN ישן" );
resources.put("TXT_ERROR_PIN_CHANGE", "שינוי קוד PIN נכשל. אנא נסה במועד מאוחר יותר." );
// The escaped quotes around the button word are part of the text. Each \" needs its backslash, or
// the literal ends early.
resources.put("TXT_ROAMING_NEWMSG_CALLIVR", "שימוש בחו\"ל: הודעה קולית חדשה הגיעה. לחיוג לתא הקולי לחץ \"חייג\"." );
// The instructions quote two button words. They match the values of
// TXT_ROAMING_NEWMSG_ASKONCE_CANCEL and TXT_ROAMING_NEWMSG_ASKONCE_OK below, so if those labels
// are renamed this text would name buttons that no longer exist. TXT_VERY_FIRST_TIME_ROAMING_MSG
// holds the identical text and has to be kept in step by hand.
resources.put("TXT_ROAMING_NEWMSG_ASKONCE", "התקבלה הודעה חדשה. קבלת ההודעה בחו\"ל כרוכה בתשלום עבור צריכת נפח גלישה. אם אינך מעוניין לקבל את ההודעה, לחץ – \"חסום\". שים לב, עדיין תוכל לשמוע את ההודעה באמצעות חיוג ל- 151* (בתשלום). אם הינך מעוניין לקבל את ההודעה, או שבידך חבילת גלישה לשימוש בחו\"ל, או שהינך מעוניין לרכוש חבילה כזו, הקש – \"אישור\"" );
resources.put("TXT_ROAMING_NEWMSG_ASKONCE_OK", "אישור" );
resources.put("TXT_ROAMING_NEWMSG_ASKONCE_CANCEL", "חסום" );
// Quotes the labels stored under TXT_ROAMING_NEWMSG_DATAPLAN_OPEN and
// TXT_ROAMING_NEWMSG_DATAPLAN_OK, so those three entries have to change together.
resources.put("TXT_ROAMING_NEWMSG_DATAPLAN", "בחרת לקבל את ההודעה. אם הינך מעוניין לרכוש חבילת גלישה לשימוש בחו\"ל לחץ על \"רכישה\" (הגלישה מהמכשיר בתשלום). אם הינך מעוניין לקבל את ההודעה על בסיס מחירי מחירון לצריכת נפח גלישה בחו\"ל, או שרכשת חבילת גלישה לשימוש בחו\"ל קודם לכן, לחץ \"אישור\"" );
resources.put("TXT_ROAMING_NEWMSG_DATAPLAN_OPEN", "רכישה" );
resources.put("TXT_ROAMING_NEWMSG_DATAPLAN_OK", "אישור" );
resources.put("TXT_MESSAGES_SYNC_WAIT", "מסנכרן הודעות קוליות. אנא המתן..." );
resources.put("TXT_ROAMING_BLOCKED_MESSAGE", "הפעולה בוטלה בהתאם למדיניות השימוש בחו\"ל שנבחרה. ניתן לשנות דרך תפריט ההעדפות." );
resources.put("TXT_SMSPHONENUMBER", "SMS מספר טלפון" );
// The today and yesterday forms are a leading word plus the same %F%*H:%T sequence. TXT_TIMESTAMP
// adds a %*N and %D part in front of the time. The %-codes are kept byte for byte, including the
// asterisks.
resources.put("TXT_TIMESTAMP_TODAY", "היום, %F%*H:%T" );
resources.put("TXT_TIMESTAMP_YESTERDAY", "אתמול, %F%*H:%T" );
resources.put("TXT_TIMESTAMP", "%F%*N %D, %*H:%T" );
resources.put("TXT_NOT_YET_TRANSCRIBED", "[שעתוק הודעה בהתקדמות]" );
resources.put("TXT_PREFERENCES", "העדפות" );
resources.put("TXT_DEFAULTAUDIOROUTING", "יציאת אודיו" );
resources.put("TXT_AUDIOROUTINGSPEAKER", "רמקול" );
resources.put("TXT_AUDIOROUTINGHEADSET", "טלפון" );
resources.put("TXT_SYNCDELETED", "במחיקת הודעה בשרת..." );
resources.put("TXT_SYNCDELETEDON", "מחק מהמכשיר" );
resources.put("TXT_SYNCDELETEDOFF", "שמור במכשיר" );
resources.put("TXT_SENDSERVERPORT", "יציאת שרת SMTP" );
resources.put("TXT_SENDUSERNAME", "SMTP שם משתמש" );
resources.put("TXT_SENDPASSWORD", "SMTP סיסמא" );
resources.put("TXT_ERROR_ACTIVATION_TIMEOUT", "הפעלת השירות לוקחת זמן רב מדי. אנא נסה שנית מאוחר יותר." );
resources.put("TXT_PINCHANGE_WAIT", "שינוי קוד PIN, אנא המתן..." );
// {0} marks where the length limit goes, and the \n before it puts the limit on its own line.
// TXT_CODE_TOO_LONG on the next line uses the same layout for the upper limit.
resources.put("TXT_CODE_TOO_SHORT", "קוד PIN הוזן קצר מדי.\nאורך מינימלי הוא {0}" );
resources.put("TXT_CODE_TOO_LONG", "קוד PIN הוזן ארוך מדי.\nאורך מקסימלי הוא {0}" );
resources.put("TXT_CHANGE_LANGUAGE", "שפת ממשק התא הקולי" );
resources.put("TXT_PICK_TUI_LANGUAGE", "בחירת שפת ממשק התא הקולי" );
resources.put("TXT_LANGUAGECHANGE_WAIT", "משנה שפת ממשק בתא הקולי, אנא המתן..." );
resources.put("TXT_ERROR_LANGUAGE_CHANGE", "שינוי שפת ממשק תא הקולי נכשלה. אנא נסה במועד מאוחר יותר." );
resources.put("TXT_ERROR_LOGIN", "כניסה לשירות נכשלה. אנא נסה שנית מאוחר יותר" );
resources.put("TXT_ERROR_LOGIN_NOTPROVISIONED", "לא ניתן לבצע כניסה." );
resources.put("TXT_ERROR_PENDING_ACTIVATION", "השירות אינו פעיל. אנא המתן..." );
resources.put("TXT_ERROR_USER_IS_BLOCKED", "נחסמת ע\"י המערכת. לתמיכה התקשר לשירות לקוחות." );
resources.put("TXT_ERROR_CODE_TOO_SHORT", "הסיסמא שהוקשה קצרה מדי." );
resources.put("TXT_ERROR_CODE_TOO_LONG", "הסיסמא שהוקשה ארוכה מדי." );
resources.put("TXT_ERROR_CODE_TOO_WEAK", "הסיסמא שהוקשה חלשה מדי." );
resources.put("TXT_ERROR_CODE_MISMATCH", "הסיסמא שהוקשה שגויה." );
// Stage 101. The first line is the title, followed by body lines, then two bracketed groups, one
// per button, whose fields are separated by '|'. The second group wraps an HTTP( ) call in
// CHECKVERSION( ). Inside it, semicolon-separated pairs join a condition to a target:
// RESULT_CODE=61 goes to stage 102, RESULT_CODE=0 to SETUP(106), ELSE to 105 and ERROR to 104. The
// 104 after the closing parenthesis is the second CHECKVERSION argument. <LANG_CODE> is left as a
// literal token inside the request.
resources.put("TXT_WIZARD_STAGE101", "ברוכים הבאים!\nברוכים הבאים לתא הקולי הויזואלי\n{P^0}\n[יציאה|ic_media_previous|EXIT][הבא|ic_media_next|CHECKVERSION(\nHTTP(\nhttp://provisioning.vistacell.example/ProvisioningServer/Provisioning.svc/HandleRequest?Platform=Acme&Action=CheckProvisioning&ServiceCode=VVM&Language=<LANG_CODE>;\nRESULT_CODE=61,102;\nRESULT_CODE=0,SETUP(106);\nELSE,105;\nERROR,104);\n104)\n]" );
// Stage 102. $CLIENT_TEXT$ fills the whole body. The decline button has only two fields (no icon)
// and uses EXIT. The accept button's HTTP outcomes send code 0 to 103, any other result to 105 and
// an error to 104, so stages 103, 104 and 105 must all exist.
resources.put("TXT_WIZARD_STAGE102", "רישום\n$CLIENT_TEXT$\n[לא מסכים|EXIT][אני מסכים|HTTP(\nhttp://provisioning.vistacell.example/ProvisioningServer/Provisioning.svc/HandleRequest?Platform=Acme&Action=Activation&ServiceCode=VVM&Language=<LANG_CODE>&Add_Params=DeviceType:Acme;\nRESULT_CODE=0,103;\nELSE,105;\nERROR,104)]" );
// Stage 103. Each non-empty stage from 101 through 118 has exactly two bracket groups.
// Single-button stages such as this one keep the shape by ending with an empty [] group.
resources.put("TXT_WIZARD_STAGE103", "רישום בוצע\n$CLIENT_TEXT$\n[יציאה|EXIT(1)][]" );
// Stage 104 is the error target of 101, 102, 117 and 118. Like 103, 105, 106 and 116, it leaves
// through EXIT(1), whereas the opening and consent stages use bare EXIT.
resources.put("TXT_WIZARD_STAGE104", "רישום נכשל\nבעיה בחיבור לשרת המפעיל.\nיש לנסות מאוחר יותר, ובמידה והרישום נכשל שוב יש לפנות לשירות לקוחות.\nיש לוודא שחיבור נתונים זמין.\n[יציאה|EXIT(1)][]" );
resources.put("TXT_WIZARD_STAGE105", "רישום נכשל\n$CLIENT_TEXT$\n[יציאה|EXIT(1)][]" );
// Stage 106 is reached only through SETUP(106) in the RESULT_CODE=0 branch of 101, 114 and 117.
resources.put("TXT_WIZARD_STAGE106", "התחברות נכשלה\nהתחברות נכשלה בעקבות שגיאה לא ידועה.\nיש לנסות מאוחר יותר או ליצור קשר עם שירות לקוחות.\n[יציאה|EXIT(1)][]" );
// Stage 107 has the same title and body lines as 101. Its forward button is plain NEXT instead of
// the CHECKVERSION request.
resources.put("TXT_WIZARD_STAGE107", "ברוכים הבאים!\nברוכים הבאים לתא הקולי הויזואלי\n{P^0}\n[יציאה|ic_media_previous|EXIT][הבא|ic_media_next|NEXT]" );
// Stage 108. The skip button jumps straight to 113, past the greeting stages 109 to 112, while the
// forward button uses NEXT.
resources.put("TXT_WIZARD_STAGE108", "ברוכים הבאים!\nהתא הקולי הויזואלי מאפשר לך להאזין ולנהל את הודעות התא הקולי שלך ישירות מהמכשיר שברשותך.\nאין צורך להתקשר לתא הקולי או להאזין להודעות שבתא באופן רציף. ברגע שהודעה חדשה מגיעה לתא, היא מועתקת באופן אוטומטי ומועברת ישירות לתיבת ההודעות הקוליות שבמכשירך.\nכך תוכל להאזין רק להודעות שאתה מעוניין לשמוע, בסדר שתבחר, ובכל זמן.\n[דלג|113][הבא|ic_media_next|NEXT]" );
// Stage 109. The forward action GREETING_NORMAL_ACTIVATE(NEXT;110) takes two semicolon-separated
// targets, and the skip button points at 110. The quoted button word in the body is escaped with
// \".
resources.put("TXT_WIZARD_STAGE109", "פתיחים קוליים\nפתיח קולי אישי מאפשר למתקשר לדעת בביטחון כי הגיע לתא הקולי הנכון, ולהשאיר לך הודעה קולית. שירות התא הקולי הויזואלי מאפשר להקליט מספר פתיחים קולים אישיים, לערוך ולהפעיל אותם בקלות ובנוחות. להקלטת פתיח קולי אישי הקש \"הבא\".\n[דלג|110][הבא|ic_media_next|GREETING_NORMAL_ACTIVATE(NEXT;110)]" );
// Stage 110. Answering no returns to 109 and yes moves on to 111, so a user can loop between 109
// and 110 as many times as they like.
resources.put("TXT_WIZARD_STAGE110", "פתיחים קוליים\nמנוי שיגיע לתא הקולי שלך ישמע הודעת מערכת הכוללת את מספר הטלפון בלבד. הוא עשוי שלא לדעת בביטחון כי הגיע לתא הקולי הנכון ולא להשאיר הודעה. האם אתה בטוח כי ברצונך לדלג על שלב זה?\n[לא|109][כן|111]" );
// Stage 111 mirrors 109 for the second greeting type. GREETING_VS_ACTIVATE(NEXT;112) is its
// forward action, and skip goes to 112.
resources.put("TXT_WIZARD_STAGE111", "חתימה קולית\nשמך בלבד יוכנס לפתיח קולי מערכתי. לחץ \"הבא\" להקלטת חתימתך הקולית.\n[דלג|112][הבא|ic_media_next|GREETING_VS_ACTIVATE(NEXT;112)]" );
// Stage 112. No returns to 111, and yes uses NEXT rather than a stage number.
resources.put("TXT_WIZARD_STAGE112", "חתימה קולית\nלדלג על הקלטת חתימה קולית?\n[לא|111][כן|NEXT]" );
// Stage 113 is the skip target of 108. Its only action is END, followed by the usual empty []
// group.
resources.put("TXT_WIZARD_STAGE113", "תודה!\nתודה! אנו מקווים כי תהנה משירות התא הקולי הויזואלי שלך.\n[סיום|ic_media_next|END][]" );
// Stage 114 parallels 101 with its own targets. Code 61 goes to 115, code 0 to SETUP(106), other
// results to 105, and both the ERROR branch and the trailing CHECKVERSION argument to 116.
resources.put("TXT_WIZARD_STAGE114", "ברוכים הבאים (בדיקה)!\nברוכים הבאים לתא הקולי הויזואלי\n{P^0}\n[יציאה|ic_media_previous|EXIT][הבא|ic_media_next|CHECKVERSION(\nHTTP(\nhttp://dl.acmevoice.example/omtp_prov/Action.aspx?Platform=Acme&Action=CheckProvisioning&ServiceCode=VVM&Language=<LANG_CODE>;\nRESULT_CODE=61,115;\nRESULT_CODE=0,SETUP(106);\nELSE,105;\nERROR,116);\n116)]" );
// Stage 115 parallels 102. Success still lands on the shared stage 103, but errors go to 116
// instead of 104.
resources.put("TXT_WIZARD_STAGE115", "רישום (בדיקה)\n$CLIENT_TEXT$\n[לא מסכים|EXIT][אני מסכים|HTTP(\nhttp://dl.acmevoice.example/omtp_prov/Action.aspx?Platform=Acme&Action=Activation&ServiceCode=VVM&Language=<LANG_CODE>&Add_Params=DeviceType:Acme;\nRESULT_CODE=0,103;\nELSE,105;\nERROR,116)]" );
// Stage 116 is the only failure stage with two real buttons. The first returns to 114, so the 114,
// 115, 116 chain can be retried without leaving the wizard.
resources.put("TXT_WIZARD_STAGE116", "התחברות נכשלה\nהתחברות נכשלה בעקבות שגיאה לא ידועה.\nיש לנסות מאוחר יותר או ליצור קשר עם שירות לקוחות.\n[נסה שוב|114][יציאה|EXIT(1)]" );
// Stage 117 parallels 101 with a different request target and a slightly different greeting line.
// Code 61 leads to 118, and failures fall back to the shared 104.
resources.put("TXT_WIZARD_STAGE117", "ברוכים הבאים!\nברוכים הבאים לתא הקולי הויזואלי של vistacell\n{P^0}\n[יציאה|ic_media_previous|EXIT][הבא|ic_media_next|CHECKVERSION(\nHTTP(\nhttp://203.0.113.10/ProvisioningServer/Provisioning.svc/HandleRequest?Platform=Acme&Action=CheckProvisioning&ServiceCode=VVM&Language=<LANG_CODE>;\nRESULT_CODE=61,118;\nRESULT_CODE=0,SETUP(106);\nELSE,105;\nERROR,104);\n104)\n]" );
// Stage 118 parallels 102 and uses the same targets: 103 on code 0, 105 for other results and 104
// on error.
resources.put("TXT_WIZARD_STAGE118", "רישום\n$CLIENT_TEXT$\n[לא מסכים|EXIT][אני מסכים|HTTP(\nhttp://203.0.113.10:80/ProvisioningServer/Provisioning.svc/HandleRequest?Platform=Acme&Action=Activation&ServiceCode=VVM&Language=<LANG_CODE>&Add_Params=DeviceType:Acme;\nRESULT_CODE=0,103;\nELSE,105;\nERROR,104)]" );
// Stage keys 119 through 141 are registered with empty text in this locale.
resources.put("TXT_WIZARD_STAGE119", "" );
resources.put("TXT_WIZARD_STAGE120", "" );
resources.put("TXT_WIZARD_STAGE121", "" );
resources.put("TXT_WIZARD_STAGE122", "" );
resources.put("TXT_WIZARD_STAGE123", "" );
resources.put("TXT_WIZARD_STAGE124", "" );
resources.put("TXT_WIZARD_STAGE125", "" );
resources.put("TXT_WIZARD_STAGE126", "" );
resources.put("TXT_WIZARD_STAGE127", "" );
resources.put("TXT_WIZARD_STAGE128", "" );
resources.put("TXT_WIZARD_STAGE129", "" );
resources.put("TXT_WIZARD_STAGE130", "" );
resources.put("TXT_WIZARD_STAGE131", "" );
resources.put("TXT_WIZARD_STAGE132", "" );
resources.put("TXT_WIZARD_STAGE133", "" );
resources.put("TXT_WIZARD_STAGE134", "" );
resources.put("TXT_WIZARD_STAGE135", "" );
resources.put("TXT_WIZARD_STAGE136", "" );
resources.put("TXT_WIZARD_STAGE137", "" );
resources.put("TXT_WIZARD_STAGE138", "" );
resources.put("TXT_WIZARD_STAGE139", "" );
resources.put("TXT_WIZARD_STAGE140", "" );
resources.put("TXT_WIZARD_STAGE141", "" );
// Repeats the title and body lines of stages 101 and 107 but has no bracket groups at all.
resources.put("TXT_WIZARD_START_PLACEHOLDER", "ברוכים הבאים!\nברוכים הבאים לתא הקולי הויזואלי\n{P^0}" );
resources.put("TXT_EXIT_QUERY", "האם אתה בטוח שאתה רוצה לצאת?" );
resources.put("TXT_ERROR_MAILBOX_UNKNOWN", "תיבת ההודעות אינה מזוהה. לתמיכה התקשר לשירות לקוחות." );
resources.put("TXT_ERROR_MAILBOX_UNINITIALIZED", "תיבת ההודעות אינה מאותחלת. לתמיכה התקשר לשירות לקוחות." );
// Same text as TXT_ROAMING_NEWMSG_ASKONCE above, so a wording change has to be made in both
// places.
resources.put("TXT_VERY_FIRST_TIME_ROAMING_MSG", "התקבלה הודעה חדשה. קבלת ההודעה בחו\"ל כרוכה בתשלום עבור צריכת נפח גלישה. אם אינך מעוניין לקבל את ההודעה, לחץ – \"חסום\". שים לב, עדיין תוכל לשמוע את ההודעה באמצעות חיוג ל- 151* (בתשלום). אם הינך מעוניין לקבל את ההודעה, או שבידך חבילת גלישה לשימוש בחו\"ל, או שהינך מעוניין לרכוש חבילה כזו, הקש – \"אישור\"" );
resources.put("TXT_ROAMING_NORMAL_QUERY", "שינית את הגדרות התא הקולי הוויזואלי בחו\"ל ל-\"אפשר תמיד\". במצב זה החיוב נעשה עפ\"י תעריפי הגלישה בחו\"ל. על-מנת לקבל התראה על הגעת הודעה חדשה מבלי לבצע קבלה מלאה של ההודעה בפועל, שנה את ההגדרות ל\"התקשר לתא הקולי\".\nאנא אשר." );
resources.put("TXT_ROAMING_ASK_ONCE_QUERY", "שינית את הגדרות התא הקולי הויזואלי בחו\"ל ל\"שאל פעם אחת\". במצב זה תתקבל התראה עם הגעתה של ההודעה הראשונה בזמן שהייתך בחו\"ל לפני הורדת ההודעה בפועל.\nאנא אשר." );
resources.put("TXT_ROAMING_TUI_ONLY_QUERY", "שינית את הגדרות התא הקולי הויזואלי בחו\"ל ל-\"התקשר לתא הקולי\". במצב זה תתקבל התראה על הגעתן של הודעות חדשות ותוכל להאזין להן באמצעות חיוג ל- 151*.\nאנא אשר." );
// {0} stands in the middle of the sentence. The \n breaks put the question on its own last line.
resources.put("TXT_ROAMING_OFF_QUERY", "הפעלת \"הודעת ה-SMS בלבד\", בעוד בחו\"ל אומר שאתה לא תישא בכל החיובים עבור התא קולי בעת נסיעה. \nתקבל הודעה קולית של הודעות חדשות ב-SMS ויהיה צורך תוכל לחייג {0} על-מנת להקשיב להם. \nהאם אתה בטוח שאתה רוצה לעבור ל\"הודעת ה-SMS בלבד\"?" );
resources.put("TXT_ROAMING_MANUALACTIVATION_MSG", "בחרת לקבל את ההודעה הקולית שהגיעה אליך. במידה והינך מעוניין לרכוש חבילת גלישה לשימוש בחו\"ל לחץ על הקישור. במידה והינך מעוניין לקבל את ההודעה על בסיס מחירי מחירון לצריכת נפח גלישה בחו\"ל, או שרכשת חבילת גלישה לשימוש בחו\"ל קודם לכן, לחץ \"אישור\".\u00a0" );
resources.put("TXT_ROAMING_TITLE", "שימוש בחו\"ל" );
resources.put("TXT_PIN_CHANGE_SUCCESS", "קוד PIN טואי שונה בהצלחה!" );
resources.put("TXT_LANGUAGE_CHANGE_SUCCESS", "השפה טואי שונה בהצלחה!" );
resources.put("TXT_GREETING_CHANGE_SUCCESS", "הפתיחים הקוליים עודכנו בהצלחה" );
resources.put("TXT_ERROR_SYSTEM", "תקלת מערכת. לתמיכה התקשר לשירות לקוחות." );
resources.put("TXT_ERROR_NOT_ACTIVATED", "השירות אינו מופעל. לתמיכה התקשר לשירות לקוחות." );
resources.put("TXT_FAXMESSAGE", "הודעת פקס" );
resources.put("TXT_VIDEOMESSAGE", "הודעת וידיאו" );
resources.put("TXT_MISSEDCALL", "שיחה שלא נענתה" );
resources.put("TXT_ZOOMOUT", "הקטנה" );
resources.put("TXT_OPENCONTACT", "פתח איש קשר" );
resources.put("TXT_OPENFAX", "פתח פקס" );
resources.put("TXT_VIA_VOICEMESSAGE", "באמצעות הודעה קולית" );
resources.put("TXT_PAUSE", "השהה" );
resources.put("TXT_CONTINUE", "המשך" );
resources.put("TXT_ERROR_DEPOSITFAILED", "הפקדת הודעה נכשלה!" );
// {0} sits on its own line, with a blank line before it from the two \n characters and a line
// break after it.
resources.put("TXT_FAILEDTO_MSG", "הנמען (ים) הבאים לא קיבלו את ההודעה:\n\n{0}\nהשרת אינו זמין או שהתא הקולי אינו קיים." );
resources.put("TXT_CMDCONTACTS", "אנשי קשר" );
resources.put("TXT_SIM_SWITCH_QUERY", "כרטיס הזיהוי (\"סים\") הוחלף. להפעיל הכרטיס החדש?\nאם הכרטיס החדש זמני בלבד, הקש \"לא\", אולם שירות התא הקולי הויזואלי לא יפעל עד אשר יוחזר כרטיס הזיהוי הקודם.\nלתשומת ליבך, אם בחרת \"כן\" כל ההודעות הקיימות יימחקו ממכשירך." );
resources.put("TXT_SERVER_QUOTA_NEAR", "אזהרה: זיכרון ההודעות בשרת קרוב להתמלא. אנא מחק מספר הודעות." );
resources.put("TXT_SERVER_QUOTA_REACHED", "זיכרון ההודעות בשרת התמלא. אנא מחק מספר הודעות." );
resources.put("TXT_CLIENT_QUOTA_NEAR", "אזהרה: זיכרון ההודעות במכשיר קרוב להתמלא. אנא מחק מספר הודעות." );
resources.put("TXT_CLIENT_QUOTA_REACHED", "זיכרון ההודעות במכשיר התמלא. אנא מחק מספר הודעות." );
resources.put("TXT_REPLY_VIA_SMS", "באמצעות SMS" );
resources.put("TXT_REPLY_VIA_MMS", "באמצעות MMS" );
resources.put("TXT_REPLY_VIA_EMAIL", "באמצעות דואר אלקטרוני" );
resources.put("TXT_ERROR_ACTION_TIMEOUT", "השרת אינו מגיב. אנא נסה שנית מאוחר יותר או התקשר לשירות לקוחות לתמיכה." );
resources.put("TXT_ERROR_PROTOCOL_STATE", "שינוי מצב נכשל!\nאנא פנה אל ספק השירות שלך לקבלת סיוע." );
resources.put("TXT_ERROR_INSTALL_WHILE_ROAMING", "הינך תחת כיסוי רשת זרה בחו\"ל. ההתקנה תתחדש עם שובך לכיסוי הרשת בישראל." );
resources.put("TXT_ROAMING_NEWMSG_ASKALWAYS", "נדידה: יש לך הודעות חדשות. האם לאפשר חיבור להודעה זו בלבד?" );
resources.put("TXT_ROAMING_LEGACY", "SMS notification only" );
resources.put("TXT_ROAMING_CALL_TUI", "התקשר לתא הקולי" );
resources.put("TXT_INBOX_CHANGE_SUCCESS", "תיבת הודעות נכנסות עודכנה בהצלחה!" );
resources.put("TXT_LICENSE_TAMPERING", "בדיקת רישיון נכשלה. אנא פנה לשירות לקוחות" );
resources.put("TXT_CMDBYTYPE", "לפי סוג" );
resources.put("TXT_EXPAND", "הרחב" );
resources.put("TXT_COLLAPSE", "צמצם" );
resources.put("TXT_OPENMSG", "פתח" );
resources.put("TXT_SORT_BY", "מיין לפי" );
resources.put("TXT_DEACTIVATE_GREETING", "ביטול הפעלה" );
resources.put("TXT_GREETING_NOMESSAGE", "ללא הודעות" );
resources.put("TXT_NEW_GREETING_NAME", "שם פתיח חדש" );
resources.put("TXT_GREETING_NAME_EXIST", "שם פתיח קיים" );
resources.put("TXT_TAB_TRASH", "סל מחזור" );
// Uses the same %F prefix as the timestamp entries, followed by %M and %D separated by a slash.
resources.put("TXT_SHORT_DATE", "%F%M/%D" );
resources.put("TXT_HEADER_LAST_WEEK", "שבוע שעבר" );
resources.put("TXT_OLDER", "ישן יותר" );
resources.put("TXT_BB_APN_PASSWORD", "APN password" );
resources.put("TXT_BB_APN", "APN" );
resources.put("TXT_BB_APN_USERNAME", "APN username" );
resources.put("TXT_SETTINGS_SOUND", "צלילים" );
resources.put("TXT_DEPOSIT_WAIT", "מפקיד הודעות, אנא המתן..." );
resources.put("TXT_ACTIVE_CHANGE_WAIT", "אנא המתן..." );
resources.put("TXT_SETTINGS_CHANGE_WAIT", "משנה הגדרות, אנא המתן..." );
// Two indexed tokens joined by a colon. {0} must stay before {1}, and TXT_VOICEMSG_DURATION_J and
// TXT_VIDEOMSG_DURATION_J use the same layout.
resources.put("TXT_DURATION", "{0}:{1}" );
resources.put("TXT_JANUARY", "ינואר" );
resources.put("TXT_FEBRUARY", "פברואר" );
resources.put("TXT_MARCH", "מרץ" );
resources.put("TXT_APRIL", "אפריל" );
resources.put("TXT_MAY", "מאי" );
resources.put("TXT_JUNE", "יוני" );
resources.put("TXT_JULY", "יולי" );
resources.put("TXT_AUGUST", "אוגוסט" );
resources.put("TXT_SEPTEMBER", "ספטמבר" );
resources.put("TXT_OCTOBER", "אוקטובר" );
resources.put("TXT_NOVEMBER", "נובמבר" );
resources.put("TXT_DECEMBER", "דצמבר" );
// The abbreviated month values end in a plain apostrophe, which needs no escape inside a
// double-quoted Java literal. Months whose names are already short keep their full value here.
resources.put("TXT_SHORT_JANUARY", "ינו'" );
resources.put("TXT_SHORT_FEBUARY", "פבר'" );
resources.put("TXT_SHORT_MARCH", "מרץ" );
resources.put("TXT_SHORT_APRIL", "אפר'" );
resources.put("TXT_SHORT_MAY", "מאי" );
resources.put("TXT_SHORT_JUNE", "יוני" );
resources.put("TXT_SHORT_JULY", "יולי" );
resources.put("TXT_SHORT_AUGUST", "אוג'" );
resources.put("TXT_SHORT_SEPTEMBER", "ספט'" );
resources.put("TXT_SHORT_OCTOBER", "אוק'" );
resources.put("TXT_SHORT_NOVEMBER", "נוב'" );
resources.put("TXT_SHORT_DECEMBER", "דצמ'" );
resources.put("TXT_SUNDAY", "ראשון" );
resources.put("TXT_MONDAY", "שני" );
resources.put("TXT_TUESDAY", "שלישי" );
resources.put("TXT_WEDNESDAY", "רביעי" );
resources.put("TXT_THURSDAY", "חמישי" );
resources.put("TXT_FRIDAY", "שישי" );
resources.put("TXT_SATURDAY", "שבת" );
// The short weekday keys hold the same values as the full weekday keys just above.
resources.put("TXT_SUN", "ראשון" );
resources.put("TXT_MON", "שני" );
resources.put("TXT_TUE", "שלישי" );
resources.put("TXT_WED", "רביעי" );
resources.put("TXT_THU", "חמישי" );
resources.put("TXT_FRI", "שישי" );
resources.put("TXT_SAT", "שבת" );
resources.put("TXT_AM", "AM" );
resources.put("TXT_PM", "PM" );
resources.put("TXT_TRASHMSG", "העבר הודעה לסל מחזור?" );
resources.put("TXT_REPLY_SUBJECT", "Re:" );
resources.put("TXT_FORWARD_SUBJECT", "Fw:" );
resources.put("TXT_SETTINGS_WAIT", "בבקשה להמתין..." );
resources.put("TXT_SELECT", "בחר" );
resources.put("TXT_AUDIO_ERROR", "כישלון בהשמעת ההודעה במכשיר. אנא וודא כי מכשירך אינו במצב שקט או פנה לשירות לקוחות לתמיכה." );
resources.put("TXT_SELECT_GREETING_TYPE", "סוג פתיח" );
resources.put("TXT_RENAME_GREETING", "שנה שם" );
resources.put("TXT_EXTERNAL_GREETING", "לרכישת funtone" );
// The count is stored as the text "7" rather than a number, and it matches the seven named entries
// TXT_SOUNDS_DEFAULT0 through TXT_SOUNDS_DEFAULT6 that have non-empty values.
resources.put("TXT_SOUNDS_NO", "7" );
// The default is the text "1", which falls within the 0 to 6 range of named sound entries.
resources.put("TXT_SOUNDS_DEFAULT", "1" );
// The pattern has one {0} slot between a fixed prefix and a fixed extension. Putting 3 into the
// slot, for example, gives not3.mp3.
resources.put("TXT_SOUND_FILE_PATTERN", "not{0}.mp3" );
resources.put("TXT_SOUNDS_DEFAULT0", "כבוי" );
resources.put("TXT_SOUNDS_DEFAULT1", "נבל" );
resources.put("TXT_SOUNDS_DEFAULT2", "פסנתר פעמונים" );
resources.put("TXT_SOUNDS_DEFAULT3", "פסנתר" );
resources.put("TXT_SOUNDS_DEFAULT4", "ניצוצות" );
resources.put("TXT_SOUNDS_DEFAULT5", "סיני" );
resources.put("TXT_SOUNDS_DEFAULT6", "פסנתר אלקטרוני" );
// Entries 7 to 10 are registered with empty text, beyond the count of 7 stored in TXT_SOUNDS_NO.
resources.put("TXT_SOUNDS_DEFAULT7", "" );
resources.put("TXT_SOUNDS_DEFAULT8", "" );
resources.put("TXT_SOUNDS_DEFAULT9", "" );
resources.put("TXT_SOUNDS_DEFAULT10", "" );
resources.put("TXT_CMDOPEN", "פתח" );
resources.put("TXT_RECORDING_J", "הקלטה" );
resources.put("TXT_PLAYING_J", "השמעה" );
resources.put("TXT_CALLBACK", "חיוג חזרה" );
resources.put("TXT_ERR_NO_SDCARD", "פעולה נכשלה - כרטיס זכרון חסר!" );
resources.put("TXT_INVOKE_ERROR", "פעולה נכשלה." );
resources.put("TXT_NO_EMAIL_ACCOUNT", "לא קיימת כתובת דוא\"ל" );
resources.put("TXT_SENDBY", "שלח באמצעות" );
resources.put("TXT_DEFAULTMESSAGEPLAYBACK", "בפתיחת הודעה" );
resources.put("TXT_AUTOMATIC", "השמעה אוטומטית" );
resources.put("TXT_MANUAL", "השמעה ידנית" );
resources.put("TXT_CHOOSE_EMAIL_ADDRESS", "בחר כתובת דוא\"ל" );
resources.put("TXT_DEACTIVATE_WARNING", "התא הקולי יהפוך ללא פעיל ולא תוכל לקבל הודעות חדשות. אנא אשר." );
resources.put("TXT_ERROR_VVM_NOT_ACTIVE", "סינכרון עם שרת התא הקולי לא יבוצע כיוון שאפליקציית התא-הקולי כבויה, תוכל להפעילה מחדש דרך מסך ההגדרות." );
resources.put("TXT_ACTIVATE_SUGGESTION", "התא הקולי אינו פעיל ולא תוכל לקבל הודעות חדשות. להפעיל את השירות?" );
resources.put("TXT_ONE_NEW_MSG", "יש לך הודעה קולית חדשה" );
// {0} sits in the middle of the sentence. The single-message case has a separate key,
// TXT_ONE_NEW_MSG, with no token.
resources.put("TXT_MANY_NEW_MSGS", "יש לך {0} הודעות קוליות חדשות" );
resources.put("TXT_HELP_MAIN", "ראשי\nכאשר מופעלת אפליקציית התא הקולי הויזואלי המסך הראשי מוצג וממנו ניתן לגשת לכל מסכי השירות.\n*הודעות נכנסות – במסך זה ניתן למצוא את כל ההודעות הנכנסות.\n*פתיחים קוליים – במסך זה ניתן לשמוע ולהקליט פתיחים קוליים.\n*הגדרות – במסך זה ניתן לשנות מספר הגדרות המשפיעות על שירות התא הקולי." );
resources.put("TXT_HELP_INBOX", "תא ההודעות הקוליות.\nכל ההודעות הקוליות זמינות לך בתיקיית תא ההודעות, שם תוכל לפתוח את ההודעות, לשמוע אותן או לבצע עליהן פעולות רבות נוספות. בחר הודעה או לחץ לחיצה ארוכה על ההודעה כדי להשתמש באחת מהאפשרויות הבאות:\n*האזנה\n*חיוג\n*מענה באמצעות SMS\n*העברת ההודעה באמצעות דוא\"ל או MMS (היכן שנתמך)\n*מחיקת הודעה\n*הוספת מספר לאיש קשר קיים או יצירת איש קשר חדש בספר הטלפונים של המכשיר." );
resources.put("TXT_HELP_UNIFIED_INBOX", "תא ההודעות הקוליות.\nכל ההודעות הקוליות זמינות לך בתיקיית תא ההודעות, שם תוכל לפתוח את ההודעות, לשמוע אותן או לבצע עליהן פעולות רבות נוספות. בחר הודעה או לחץ לחיצה ארוכה על ההודעה כדי להשתמש באחת מהאפשרויות הבאות:\n*האזנה\n*חיוג\n*מענה באמצעות SMS\n*העברת ההודעה באמצעות דוא\"ל או MMS (היכן שנתמך)\n*מחיקת הודעה\n*הוספת מספר לאיש קשר קיים או יצירת איש קשר חדש בספר הטלפונים של המכשיר." );
resources.put("TXT_HELP_GREETINGS", "פתיחים קוליים.\nתוכל להקליט פתיחים קוליים דרך הטלפון ולבחור את הפתיח הפעיל בכל זמן. תוכל להוסיף, למחוק או לרכוש פתיחים חדשים.\n\nבחר/לחץ על הפתיח כדי להפכו לפעיל.\nלחץ לחיצה ארוכה על הפתיח כדי לפתוח תפריט אפשרויות, שם תוכל להפכו לפעיל, להקליטו או לשמוע אותו." );
resources.put("TXT_HELP_MESSAGEVIEWER", "מסך ההודעה.\nמציג את פרטי ההודעה ומשמיע את תוכנה. האפשרויות הבאות זמינות:\n*השמעת ההודעה כולל אפשרות לעצור, לנוע קדימה ואחורה.\n*חייג חזרה לשולח ההודעה.\n*השב באמצעות SMS\n*העבר ההודעה באמצעות דוא\"ל או MMS (היכן שנתמך)\n*מחק את ההודעה.\n*הוסף מספר לאיש קשר קיים או צור איש קשר חדש בספר הטלפונים של המכשיר.\n*הפעל את הרמקול." );
resources.put("TXT_HELP_PREFERENCES", "העדפות\nכאן ניתן לשנות מספר פרמטרים המגדירים את התנהגות האפליקציה.\n*כאשר נמחק על השרת - האם למחוק הודעות בלקוח כאשר הם נמחקות בשרת.\n*ברירת מחדל אודיו - השמעה ברמקול או מכשיר\n*מחק הודעות - שליטה במדיניות מחיקת הודעות ישנות" );
resources.put("TXT_EMPTY_VALUE", "<ריק>" );
resources.put("TXT_DELETE_GREETING_QUERY", "למחוק פתיח?" );
resources.put("TXT_CALL_TUI", "התקשר לתא הקולי" );
resources.put("TXT_HELP_SETTINGS", "הגדרות התא הקולי הויזואלי\nנהל את הפרמטרים השונים של אפשרויות התא:\n*צלילים: הגדר את צליל ההתראה על קבלת הודעה קולית חדשה במכשיר.\n*פתח את תפריט ההעדפות.\n\nמתוך תפריט ההעדפות תוכל:\n*לקבוע את התנהגות התא הקולי במצב נדידה.\n*לקבוע את ברירת המחדל להאזנה להודעה קולית (מכשיר או רמקול).\n*לקבוע/לשנות את סיסמת הגישה לתא הקולי הויזואלי." );
resources.put("TXT_CMDOPEN_CONTACT", "פתח איש קשר" );
resources.put("TXT_SILENT_MODE", "מצב שקט" );
resources.put("TXT_SILENT_MODE_QUERY", "מכשירך במצב שקט. האם ברצונך להשמיע את ההודעה?" );
resources.put("TXT_ERROR_PIN_OLD_NEW_ARE_SAME", "סיסמא חדשה זהה לישנה!" );
resources.put("TXT_ERROR_PASSWORD_CHANGE_REQUIRED", "שינוי סיסמא נדרש בכדי להמשיך." );
resources.put("TXT_ERROR_CONTACT_DOES_NOT_EXIST", "איש קשר אינו קיים" );
resources.put("TXT_VOICEMSG_DURATION_J", "{0}:{1}" );
// A single {0} comes before the fixed page abbreviation.
resources.put("TXT_FAXMSG_PAGES_J", "{0} עמ." );
resources.put("TXT_VIDEOMSG_DURATION_J", "{0}:{1}" );
resources.put("TXT_LANGUAGE_CHANGE_CONFIG_ERROR", "שגיאה בהתחברות לשרת.\nפנה לספק השירות שלך לקבלת סיוע." );
resources.put("TXT_ZOOMIN", "הגדלה" );
resources.put("TXT_NEXTPAGE", "עמוד הבא" );
resources.put("TXT_PREVPAGE", "עמוד קודם" );
resources.put("TXT_TOGGLEFULLSCREEN", "שנה מצב מסך מלא" );
resources.put("TXT_SMS_PHONE", "שלח SMS ל-" );
resources.put("TXT_CMDSHOW", "פתיחה" );
resources.put("TXT_UPGRADE_AVAILABLE", "שדרוג קיים" );
resources.put("TXT_VVMLOCKOFF", "לא פעילה" );
resources.put("TXT_VVMLOCKON", "פעילה" );
resources.put("TXT_VVM_LOCKONOFF", "נעילת אפליקציה" );
resources.put("TXT_VVM_LOCK_PASSWORD", "סיסמת נעילה" );
resources.put("TXT_VVM_LOCK_PERIOD", "השהיית נעילה אוטומטית" );
// Each lock-period option is a TITLE and VALUE pair sharing an index from 1 to 4. The values run
// 0, 5, 15 and 30 and agree with the durations written in the titles, so an edit to either half of
// a pair has to be matched in the other.
resources.put("TXT_VVM_LOCK_PERIOD1_TITLE", "ללא" );
resources.put("TXT_VVM_LOCK_PERIOD1_VALUE", "0" );
resources.put("TXT_VVM_LOCK_PERIOD2_TITLE", "5 דקות" );
resources.put("TXT_VVM_LOCK_PERIOD2_VALUE", "5" );
resources.put("TXT_VVM_LOCK_PERIOD3_TITLE", "15 דקות" );
resources.put("TXT_VVM_LOCK_PERIOD3_VALUE", "15" );
resources.put("TXT_VVM_LOCK_PERIOD4_TITLE", "30 דקות" );
resources.put("TXT_VVM_LOCK_PERIOD4_VALUE", "30" );
resources.put("TXT_VVM_LOCK_CONFIRM_PASSWORD", "אישור סיסמא" );
resources.put("TXT_VVM_LOCK_CONFIRM_ERROR", "סיסמא לא תואמת, יש לנסות שנית." );
// The minimum length of 6 is written into the text itself, unlike TXT_CODE_TOO_SHORT, which takes
// it through {0}, so this string must change along with the rule it describes.
resources.put("TXT_VVM_LOCK_PASSWORD_SHORT", "סיסמא קצרה מדי. יש להקיש לפחות 6 תווים." );
resources.put("TXT_VVM_LOCK_PASSWORD_REPEATS", "סיסמא חלשה מדי. הסיסמא אינה יכולה להכיל תווים חוזרים." );
resources.put("TXT_VVM_LOCK_SCREEN_TITLE", "תא קולי" );
resources.put("TXT_VVM_LOCK_UNLOCK", "פתיחת נעילה" );
resources.put("TXT_UNLOCK_CODE_QUERY", "אשר סיסמת נעילה" );
resources.put("TXT_UNLOCK_CODE_ERROR", "שגיאה בסיסמת נעילה" );
resources.put("TXT_WARNING_NO_SPACE_AVAILABLE", "אזהרה חמורה: מקום אחסון על המכשיר קטן משמעותית!\nמומלץ למחוק מידע מיותר ולפנות מקום, אחרת כשלונות בלתי צפויים עלולים לקרות." );
resources.put("TXT_SEND_LOOKUP_QUERY", "בחר איש קשר מרשימה אנשי הקשר או המשך להקלדת כתובת חדשה" );
resources.put("TXT_SEND_RECORDED_VM_QUERY", "שלח הודעה מוקלטת?" );
resources.put("TXT_VM_SEND", "הודעה קולית" );
resources.put("TXT_SELECT_CONTACT", "בחר איש קשר" );
resources.put("TXT_CONTACT_NO_PHONE_ERROR", "איש קשר נבחר לא מכיל מספר טלפון" );
resources.put("TXT_CONTACT_NO_EMAIL_ERROR", "איש קשר נבחר לא מכיל כתובת דוא\"ל" );
resources.put("TXT_DIAL_EXTERNAL_GREETING", "לרכישת funtone" );
resources.put("TXT_EXTERNAL_GREETING_QUERY", "האם לחייג לשירות רכישת funtone?" );
resources.put("TXT_SETTINGS", "הגדרות" );
resources.put("TXT_CALL_QUERY", "להתקשר ל {0}?" );
resources.put("TXT_EXTERNAL_GREETING_NAME", "פתיח קולי" );
resources.put("TXT_REPLY_VIA_VOICESMS", "באמצעות VoiceSMS" );
resources.put("TXT_CLIENT_LOCK", "נעילת אפליקציה" );
resources.put("TXT_CMDSAVE", "נעל הודעה" );
resources.put("TXT_CMDUNSAVE", "הסר נעילה" );
resources.put("TXT_CLEANUP", "מחק הודעות ישנות" );
// The cleanup options follow the same TITLE and VALUE pairing, indexed 1 to 6, with values 0, 1,
// 3, 7, 14 and 30 that agree with the titles.
resources.put("TXT_CLEANUP_AGE1_TITLE", "אל תמחק" );
resources.put("TXT_CLEANUP_AGE1_VALUE", "0" );
resources.put("TXT_CLEANUP_AGE2_TITLE", "מעל יום" );
resources.put("TXT_CLEANUP_AGE2_VALUE", "1" );
resources.put("TXT_CLEANUP_AGE3_TITLE", "מעל 3 ימים" );
resources.put("TXT_CLEANUP_AGE3_VALUE", "3" );
resources.put("TXT_CLEANUP_AGE4_TITLE", "מעל שבוע" );
resources.put("TXT_CLEANUP_AGE4_VALUE", "7" );
resources.put("TXT_CLEANUP_AGE5_TITLE", "מעל שבועיים" );
resources.put("TXT_CLEANUP_AGE5_VALUE", "14" );
resources.put("TXT_CLEANUP_AGE6_TITLE", "מעל חודש" );
resources.put("TXT_CLEANUP_AGE6_VALUE", "30" );
resources.put("TXT_ERROR_LOGIN_GET_SMS_KLUDGE", "" );
resources.put("TXT_SET_PASSWORD", "" );
resources.put("TXT_SET_PASSWORD_QUERY", "" );
resources.put("TXT_RESTOREMSG", "העבר להודעות נכנסות" );
resources.put("TXT_ERROR_NO_OP_OFF_ROAMING", "הנך נמצא ברשת מארחת והגדרות התא הקולי אינן מאפשרות את הפעולה הנוכחית.\nניתן לשנות הגדרות אלו ב-הגדרות->העדפות->בשימוש בחו\"ל." );
resources.put("TXT_ERROR_NO_OP_NO_NETWORK", "אין קליטת רשת או טלפון במצב לא מקוון!" );
resources.put("TXT_NETWORK_PROBLEM", "שגיאה בקליטת רשת" );
resources.put("TXT_EMPTY_MSG_LIST_TEXT", "אין הודעות" );
resources.put("TXT_CMDPLAY_VIDEO", "הקרן" );
// Uses named tokens {curr}, {total} and {zoom} instead of indexed ones, and a percent sign comes
// directly before {zoom}. All of them must be kept exactly.
resources.put("TXT_FAX_PAGE_STATE", "{curr} מתוך {total} הגדלה %{zoom}" );
resources.put("TXT_ACTIVATE", "הפעלה" );
resources.put("TXT_GREETING_NAME_EMPTY", "שם פתיח ריק!" );
resources.put("TXT_SOUNDS_DEFAULT11", "" );
resources.put("TXT_SOUNDS_DEFAULT112", "" );
resources.put("TXT_SMS_SEND_INFO_BODY_FAILURE", "" );
resources.put("TXT_AUDIO_INTERRUPTED", "התקן קול הופסק!\nאנא נסה שוב." );
resources.put("COLOR_BG", "" );
// Colour values are text in the form 0x followed by six hex digits. COLOR_BG, the two separator
// keys and COLOR_MENU_TEXT are registered with empty text instead.
resources.put("COLOR_TEXTVIEW_TEXTCOLOR", "0xffffff" );
resources.put("COLOR_TEXTVIEW_LINKTEXT", "0x0000FF" );
resources.put("COLOR_TEXTVIEW_LINKTEXT_FOCUSED", "0xFF0000" );
resources.put("COLOR_TEXTVIEW_BUTTONTITLE", "0xffffff" );
resources.put("COLOR_LISTITEM_TITLE", "0xffffff" );
resources.put("COLOR_LISTITEM_DETAILS", "0xb3b3b3" );
resources.put("COLOR_LISTITEM_SEPARATOR", "" );
resources.put("COLOR_MSGSLIST_TITLE_UNREAD", "0xffffff" );
resources.put("COLOR_MSGSLIST_DETAILS_UNREAD", "0xb3b3b3" );
resources.put("COLOR_MSG_TITLE", "0xffffff" );
resources.put("COLOR_MSG_TIME", "0xff3300" );
resources.put("COLOR_MSG_PROGRESS", "0xff3300" );
resources.put("COLOR_MSG_PROGRESS_SHADOW", "0x111111" );
resources.put("COLOR_MSG_FAXPAGE", "0xffffff" );
resources.put("COLOR_MSG_FAXPAGE_SHADOW", "0x111111" );
resources.put("COLOR_MSG_BUTTONS_TEXT", "0x000000" );
resources.put("COLOR_MSG_TRANS", "0xffffff" );
resources.put("COLOR_PREFITEM_TITLE", "0xffffff" );
resources.put("COLOR_PREFITEM_VALUE", "0xb3b3b3" );
resources.put("COLOR_PREFITEM_SEPARATOR", "" );
resources.put("COLOR_MSGS_TITLE", "0xffffff" );
resources.put("COLOR_MSGS_TIME", "0x949da5" );
resources.put("COLOR_MSGS_INFO", "0x949da5" );
// The three unread keys share one value with COLOR_MSG_TIME, COLOR_MSG_PROGRESS and
// COLOR_MSGS_TAB_SELECTED, so changing that colour means changing all six.
resources.put("COLOR_MSGS_TITLE_UNREAD", "0xff3300" );
resources.put("COLOR_MSGS_TIME_UNREAD", "0xff3300" );
resources.put("COLOR_MSGS_INFO_UNREAD", "0xff3300" );
resources.put("COLOR_MSGS_GROUP", "0xdbdbdb" );
resources.put("COLOR_MSGS_GROUP_OPENED", "0xdbdbdb" );
resources.put("COLOR_MSGS_SEARCH", "0x111111" );
resources.put("COLOR_MSGS_SEARCH_EMPTY", "0x888888" );
resources.put("COLOR_MSGS_BUTTONS", "0xffffff" );
resources.put("COLOR_APP_TITLE", "0xfafafa" );
resources.put("COLOR_MSGS_TAB_SELECTED", "0xff3300" );
resources.put("COLOR_MSGS_TAB_NORMAL", "0xffffff" );
resources.put("COLOR_GRT_NAME", "0xffffff" );
resources.put("COLOR_GRT_FIELD_TITLE", "0x949da5" );
resources.put("COLOR_SELECTED_BB", "0x1a1a1a" );
resources.put("COLOR_GRT_PROGRESS", "0x949da6" );
// COLOR_LIST_TEXT0 through COLOR_LIST_TEXT8 make nine indexed entries, with each value one of two
// colours.
resources.put("COLOR_LIST_TEXT0", "0xffffff" );
resources.put("COLOR_LIST_TEXT1", "0xffffff" );
resources.put("COLOR_LIST_TEXT2", "0xb3b3b3" );
resources.put("COLOR_LIST_TEXT3", "0xb3b3b3" );
resources.put("COLOR_LIST_TEXT4", "0xffffff" );
resources.put("COLOR_LIST_TEXT5", "0xb3b3b3" );
resources.put("COLOR_LIST_TEXT6", "0xb3b3b3" );
resources.put("COLOR_LIST_TEXT7", "0xb3b3b3" );
resources.put("COLOR_LIST_TEXT8", "0xb3b3b3" );
// Both selected-list keys share their value with COLOR_SELECTED_BB above.
resources.put("COLOR_LIST_SEL_TITLE", "0x1a1a1a" );
resources.put("COLOR_LIST_SEL_DETAILS", "0x1a1a1a" );
resources.put("COLOR_MENU_TEXT", "" );
// The three short timestamp forms are exact copies of TXT_TIMESTAMP, TXT_TIMESTAMP_TODAY and
// TXT_TIMESTAMP_YESTERDAY, so each pair has to be edited together.
resources.put("TXT_TIMESTAMP_SHORT", "%F%*N %D, %*H:%T" );
resources.put("TXT_TIMESTAMP_TODAY_SHORT", "היום, %F%*H:%T" );
resources.put("TXT_TIMESTAMP_YESTERDAY_SHORT", "אתמול, %F%*H:%T" );
resources.put("TXT_VTT_PREFERENCES", "Voice to Text" );
resources.put("TXT_VTT_LANGUAGE", "Language" );
resources.put("TXT_VTT_CRUDE_LANGUAGE_REMOVE", "Remove" );
resources.put("TXT_VTT_CRUDE_LANGUAGE_INCLUDE", "Include" );
resources.put("TXT_VTT_GUESSING_WORD_DEFAULT", "Use '?'" );
resources.put("TXT_VTT_GUESSING_WORD_NONE", "None" );
resources.put("TXT_VTT_CRUDE_LANGUAGE", "Crude Language" );
resources.put("TXT_VTT_GUESSING_WORD", "Guessing Word" );
// The numbered greeting names start at 2. Index 1 has no key with a suffix; the unsuffixed
// TXT_GREETING_NORMAL appears earlier.
resources.put("TXT_GREETING_NORMAL_2", "נהיגה" );
resources.put("TXT_GREETING_NORMAL_3", "לא זמין" );
resources.put("TXT_GREETING_NORMAL_4", "פגישה" );
resources.put("TXT_GREETING_NORMAL_5", "חופשה" );
resources.put("TXT_CONTACT_NO_FIT", "איש הקשר שנבחר אינו מכיל מספרי טלפון או כתובות דוא\"ל" );
resources.put("TXT_CMDEDIT", "עריכה" );
resources.put("TXT_CMDSEARCH", "חיפוש" );
resources.put("TXT_EMPTY_SEARCH", "חיפוש" );
// {0} is in the middle of the question here and near the start in TXT_DELETEMSGS on the next line.
resources.put("TXT_TRASHMSGS", "העבר {0} הודעות לסל מיחזור?" );
resources.put("TXT_DELETEMSGS", "מחק {0} הודעות?" );
resources.put("TXT_AUDIO_ERROR_DEVICE_IN_CALL", "שיחה מתנהלת או התקן קול בשימוש. אנא נסה מאוחר יותר." );
resources.put("TXT_EMPTY_MSG_LIST_MESSAGES_SYNC", "מסנכרן הודעות קוליות..." );
resources.put("TXT_TAB_MSGS", "הודעות" );
resources.put("TXT_GREETING_NOT_SAVED", "Recorded greeting not saved!\nDiscard new recording?" );
resources.put("TXT_CALL_TUI_NOTIFICATION", "Call VVM to listen new message(s)" );
resources.put("TXT_SCHEDULEGREETING_QUERY", "" );
resources.put("TXT_SCHEDULEGREETING_TITLE", "Scheduled greetings" );
// Same value as TXT_CBASTOP, and TXT_GREETING_SYNC_ACTIVATE_WAIT below repeats
// TXT_GREETING_SYNC_WAIT, each under its own key.
resources.put("TXT_CBASTOP_RECORDING", "עצור" );
resources.put("TXT_PERMANENT", "" );
resources.put("TXT_SCHEDULED", "" );
resources.put("TXT_GREETING_SYNC_ACTIVATE_WAIT", "מסנכרן פתיחים קוליים, אנא המתן..." );
resources.put("TXT_EMAIL_EXAMPLE", "Place email here" );
resources.put("TXT_ERROR_IMSI_NOT_VALID", "" );
resources.put("TXT_ERROR_ROAMING_DATA", "" );
resources.put("TXT_CMDADD_TO_EXISTING_CONTACT", "" );
resources.put("TXT_CMDBACK", "" );
resources.put("TXT_ACTIVATION_MSG_TITLE", "" );
resources.put("TXT_MESSAGES_FOUND", "" );
resources.put("TXT_FAQ_SHORT_CAPTION", "" );
resources.put("TXT_E7_WIFI_ERROR", "" );
resources.put("TXT_ERROR_DEACTIVATE", "Service deactivation has failed!\nPlease contact your service provider for assistance." );
resources.put("TXT_ADAPTER_RESET_MSG", "Service has been successfully deactivated and the client will now exit." );
// This is the last put, and the constructor ends right after it.
resources.put("TXT_GREETING_TIP", "לאחר העריכה יש ללחוץ על כפתור החזרה לעדכון הפתיח" );
}}
