/*
 * Fills a table of English display strings and color values for a voicemail client. Every entry is
 * added by the no-argument constructor under a TXT_ or COLOR_ key. Most values are display text,
 * some with numbered {0} and {1} slots that the caller fills. A few hold numbers as text, such as
 * the sound count, lock periods and cleanup ages, and these sit next to their display titles. The
 * TXT_WIZARD_STAGE entries carry a small script: a title line, body text and bracketed buttons
 * whose actions often name other stage numbers, so the stages link to one another by key suffix.
 * The only state is the inherited resources table, filled once per construction.
 */
package com.lanretec.resource;

/**
 * Holds no fields or methods of its own; all content goes into the resources table it inherits, so
 * any code looking up a string works only with keys put here, matched character for character.
 */
public class RC extends ResourceBundle {
    /**
     * Runs every put in one pass, so each new instance holds the full set of keys. Adding a string
     * means adding a put here under a key that callers request with exactly the same spelling.
     */
    public RC() {
        // Five caption keys carry the same text, one per screen (about, sounds, info, licence
        // agreement and main app). Changing the visible title on every screen therefore means
        // editing each of these lines, not just one.
        resources.put("TXT_ABOUT_SHORT_CAPTION","Voice Mail");
        resources.put("TXT_SOUNDS_SHORT_CAPTION","Voice Mail");
        resources.put("TXT_INFO_SHORT_CAPTION","Voice Mail");
        resources.put("TXT_EULA_SHORT_CAPTION","Voice Mail");
        resources.put("TXT_APP_SHORT_CAPTION","Voice Mail");
        // The trial and registered about texts are identical here. {0} after "Ver" is a slot for a
        // caller-supplied value. In Java source, "\\{" becomes a backslash followed by a brace, so
        // the stored text holds \{P^0} and \{L^...}, unlike the wizard stages, which store {P^0}
        // with no backslash.
        resources.put("TXT_ABOUT_TRIAL","About\nNorthwind Visual Voicemail\nVer {0}\n\\{P^0}\nCopyright \u00a9 Hushwave Systems Ltd. All rights reserved.\n\\{L^www.hushwave.example^http://www.hushwave.example}");
        resources.put("TXT_ABOUT_REG","About\nNorthwind Visual Voicemail\nVer {0}\n\\{P^0}\nCopyright \u00a9 Hushwave Systems Ltd. All rights reserved.\n\\{L^www.hushwave.example^http://www.hushwave.example}");
        resources.put("TXT_CHANGE","Change");
        // These are display labels only. Unlike the lock-period and cleanup-age entries further
        // down, no paired _VALUE keys sit next to them.
        resources.put("TXT_SYNCINTERVAL_NONE","None");
        resources.put("TXT_SYNCINTERVAL_30SEC","30 Seconds");
        resources.put("TXT_SYNCINTERVAL_5MIN","5 Minutes");
        resources.put("TXT_SYNCINTERVAL_30MIN","30 Minutes");
        resources.put("TXT_USERNAME","Username");
        resources.put("TXT_PASSWORD","Password");
        resources.put("TXT_SERVERADDRESS","Server address");
        resources.put("TXT_SERVERPORT","Server port");
        resources.put("TXT_SYNCINTERVAL","Sync interval");
        // General error text paired with a caption key whose text matches the other short
        // captions.
        resources.put("TXT_ERROR_GENERAL","General error");
        resources.put("TXT_ERROR_CAPTION","Voice Mail");
        resources.put("TXT_CMD_HELP","Help");
        resources.put("TXT_PLEASEWAIT","Please wait...");
        resources.put("TXT_PROTOCOL","Protocol");
        resources.put("TXT_VOICEMSG","Voice message");
        resources.put("TXT_CMDPLAY","Play");
        resources.put("TXT_REPLY","Reply");
        resources.put("TXT_FORWARD","Forward");
        resources.put("TXT_CMDDELETE","Delete");
        resources.put("TXT_CMDADD_TO_CONTACTS","Add to contacts");
        resources.put("TXT_CBABACK","Back");
        resources.put("TXT_CMDOK","OK");
        resources.put("TXT_CBACANCEL","Cancel");
        // Short labels for the two playback outputs. Longer labels for the same choice appear
        // under TXT_AUDIOROUTINGSPEAKER and TXT_AUDIOROUTINGHEADSET, so renaming an output means
        // editing both pairs.
        resources.put("TXT_LOUD_SPEAKER","Loudsp.");
        resources.put("TXT_HANDSET_SPEAKER","Handset");
        resources.put("TXT_CMDYES","Yes");
        resources.put("TXT_CMDNO","No");
        resources.put("TXT_PRIVATE_NUMBER","Private Number");
        resources.put("TXT_PROTOCOL_SETTING","Protocol settings");
        resources.put("TXT_GREETINGS","Greetings");
        resources.put("TXT_ROAMING","When roaming...");
        resources.put("TXT_CHANGE_PIN","Change / Set PIN");
        resources.put("TXT_CMD_ABOUT","About");
        // The three roaming policy labels. The matching confirmation texts appear later under
        // TXT_ROAMING_NORMAL_QUERY and TXT_ROAMING_ASK_ONCE_QUERY.
        resources.put("TXT_ROAMING_NORMAL","Always allow");
        resources.put("TXT_ROAMING_ASK_ONCE","Ask once");
        resources.put("TXT_ROAMING_ALWASY_ASK","Confirm always");
        // The new-PIN prompt, its confirmation prompt and the mismatch message form one entry
        // sequence. TXT_OLD_PIN_QUERY further down supplies the prompt that comes before them.
        resources.put("TXT_PIN_QUERY","Enter new PIN code");
        resources.put("TXT_PIN_RETYPE_QUERY","Confirm new PIN code");
        resources.put("TXT_PIN_RETYPE_ERROR","PIN code does not match, please try again");
        // Greeting type names. Further named personal greetings are added later under
        // TXT_GREETING_NORMAL_2 through TXT_GREETING_NORMAL_5.
        resources.put("TXT_GREETING_DEFAULT","Server default");
        resources.put("TXT_GREETING_NORMAL","Personal");
        resources.put("TXT_GREETING_VS","Voice signature");
        resources.put("TXT_GREETING_TEMP","Temporary");
        resources.put("TXT_ACTIVATE_GREETING","Activate");
        resources.put("TXT_RECORD_GREETING","Record");
        resources.put("TXT_DELETE_GREETING","Delete");
        resources.put("TXT_PLAY_GREETING","Play");
        // Button labels for the recorder; TXT_CBASTOP_RECORDING later supplies a longer "Stop &
        // Play" variant.
        resources.put("TXT_CBARECORD","Record");
        resources.put("TXT_CBASTOP","Stop");
        resources.put("TXT_ACTIVATE_QUERY","Set this greeting as active?");
        resources.put("TXT_ADDGREETING_QUERY","Record greeting?");
        resources.put("TXT_DEACTIVATE","Deactivate");
        resources.put("TXT_ADDGREETING","Add greeting");
        resources.put("TXT_KEEPRECORDING_QUERY","Keep recorded greeting?");
        resources.put("TXT_CMDEXIT","Exit");
        resources.put("TXT_EXIT","Exit");
        resources.put("TXT_CMDSORT","Sort");
        resources.put("TXT_CMDBYDATE","By Date");
        resources.put("TXT_CMDBYSENDER","By Sender");
        // {0} takes the minute count, so 12 yields "12 mins ago"; the text has no singular form,
        // so 1 yields "1 mins ago".
        resources.put("TXT_DATE_LASTHOUR","{0} mins ago");
        resources.put("TXT_DATE_TODAY","Today");
        resources.put("TXT_DATE_YESTERDAY","Yesterday");
        resources.put("TXT_DELETEMSG","Delete message?");
        // Tab labels for the two message folders; TXT_TAB_TRASH and TXT_TAB_MSGS add more tab
        // labels later.
        resources.put("TXT_TAB_SERVERMSGS","Inbox");
        resources.put("TXT_TAB_SAVEDMSGS","Archived");
        resources.put("TXT_CMDSETTINGS","Settings");
        resources.put("TXT_INVALID_LICENSE","Invalid license");
        resources.put("TXT_TIMEBOMP_EXPIRED","Trial Period Expired");
        resources.put("TXT_ACTIVATED","Activated");
        resources.put("TXT_UNACTIVATED","Deactivated");
        // Progress texts shown while longer server operations run; each ends with "please wait..."
        // in the same style as TXT_PLEASEWAIT.
        resources.put("TXT_ACTIVATION_MSG","Performing mailbox activation, please wait...");
        resources.put("TXT_GREETING_SYNC_WAIT","Synchronizing greetings, please wait...");
        resources.put("TXT_ERROR_GREETING_SYNC","Error synchronizing greetings. Please try later.");
        resources.put("TXT_GREETING_BUSY","Busy");
        resources.put("TXT_GREETING_NOANSWER","No answer");
        resources.put("TXT_GREETING_AFTERHOURS","After hours");
        resources.put("TXT_CMDSELECT","Select");
        resources.put("TXT_CBASAVE","Done");
        // Two texts for the no-coverage case: one for installation, which says it will continue
        // later, and one for other actions, which asks the user to retry.
        resources.put("TXT_ERROR_INSTALL_WHILE_OFFLINE","Phone is currently out of network coverage, installation will be continued once network connection is back.");
        resources.put("TXT_OFFLINE_MSG","Phone is currently out of network coverage, please try later.");
        resources.put("TXT_ERROR_CANT_SYNC","Can't synchronize. Settings are incorrect or server registration incomplete.");
        resources.put("TXT_ERROR_WRONG_SETTINGS","Protocol settings are wrong or incomplete!");
        resources.put("TXT_ERROR_LICENSE_SERVER","Can't connect to license server. Please check the selected access point.");
        resources.put("TXT_OLD_PIN_QUERY","Enter old PIN code");
        resources.put("TXT_ERROR_PIN_CHANGE","Pin code change failed. Please try later.");
        // Escaped quotes \" put literal quote marks around the word Call inside the stored text.
        resources.put("TXT_ROAMING_NEWMSG_CALLIVR","Roaming: New message has been arrived. To call your conventional voicemail press \"Call\"");
        resources.put("TXT_ROAMING_NEWMSG_ASKONCE","A new message has arrived. Receiving the message while roaming \u00a0is subject to payment for Data usage. In case you are not interested in receiving the message, click \u2013 Block. Please note, you will still be able to hear the message by calling *151 (for fee). In case you are interested in receiving the message, or you have a roaming data package, or you are interested to purchase one, click \u2013 Accept.");
        // Button labels for the ask-once dialog; the message text refers to them by the same
        // words, Accept and Block.
        resources.put("TXT_ROAMING_NEWMSG_ASKONCE_OK","Accept");
        resources.put("TXT_ROAMING_NEWMSG_ASKONCE_CANCEL","Block");
        // This dialog has two labelled choices, Purchase and Accept, stored under _OPEN and _OK;
        // the text names both, so keep label and text in step.
        resources.put("TXT_ROAMING_NEWMSG_DATAPLAN","You chose to receive the message. In case you are interested in purchasing a roaming data package, click Purchase (data roaming charges will apply.) In case you are interested in receiving the message, based on the data roaming price list, or you have already purchased a roaming data package, Click Accept.");
        resources.put("TXT_ROAMING_NEWMSG_DATAPLAN_OPEN","Purchase");
        resources.put("TXT_ROAMING_NEWMSG_DATAPLAN_OK","Accept");
        resources.put("TXT_MESSAGES_SYNC_WAIT","Synchronizing messages, please wait...");

        // \n inside the value splits it into two lines of text.
        resources.put("TXT_ROAMING_BLOCKED_MESSAGE","The action being performed is blocked by the currently active roaming policy.\nYou may change the roaming policy in the Preferences.");

        resources.put("TXT_SMSPHONENUMBER","SMS Phone Number");

        // The date entries use a % token syntax, not the {0} slots used elsewhere. The same three
        // patterns are stored again under the _SHORT keys further down.
        resources.put("TXT_TIMESTAMP_TODAY","Today, %F%*H:%T");
        resources.put("TXT_TIMESTAMP_YESTERDAY","Yesterday, %F%*H:%T");
        resources.put("TXT_TIMESTAMP","%F%*N %D, %*H:%T");
        // The bracketed text is shown as is in place of a transcript that has not arrived yet.
        resources.put("TXT_NOT_YET_TRANSCRIBED","[Message transcription in progress]");
        resources.put("TXT_PREFERENCES","Preferences");
        // Labels for the default audio route choice; the pair differs in wording from the short
        // TXT_LOUD_SPEAKER and TXT_HANDSET_SPEAKER labels.
        resources.put("TXT_DEFAULTAUDIOROUTING","Default audio");
        resources.put("TXT_AUDIOROUTINGSPEAKER","Loudspeaker");
        resources.put("TXT_AUDIOROUTINGHEADSET","Handset");
        // Two choices for messages removed on the server: delete them on the client or keep them.
        resources.put("TXT_SYNCDELETED","When deleted on server");
        resources.put("TXT_SYNCDELETEDON","Delete on client");
        resources.put("TXT_SYNCDELETEDOFF","Keep on client");
        // Labels for the outgoing mail server settings, parallel to the plain port, username and
        // password labels above.
        resources.put("TXT_SENDSERVERPORT","SMTP Server port");
        resources.put("TXT_SENDUSERNAME","SMTP Username");
        resources.put("TXT_SENDPASSWORD","SMTP Password");
        // \n splits the timeout message into a statement line and a retry line.
        resources.put("TXT_ERROR_ACTIVATION_TIMEOUT","Service activation is taking too long!\nPlease try again later.");

        resources.put("TXT_PINCHANGE_WAIT","Changing PIN code, please wait...");
        // {0} is the length limit: with a minimum of 4 the text ends "Minimum length is 4." The
        // TXT_ERROR_CODE_TOO_SHORT and _TOO_LONG keys below carry the same message with no slot.
        resources.put("TXT_CODE_TOO_SHORT","Entered PIN code is too short.\nMinimum length is {0}.");
        resources.put("TXT_CODE_TOO_LONG","Entered PIN code is too long.\nMaximum length is {0}.");

        // Label, picker title and progress text for changing the language; a failure text and a
        // success text follow later.
        resources.put("TXT_CHANGE_LANGUAGE","TUI Language");
        resources.put("TXT_PICK_TUI_LANGUAGE","Pick TUI language");
        resources.put("TXT_LANGUAGECHANGE_WAIT","Changing TUI language, please wait...");

        resources.put("TXT_ERROR_LANGUAGE_CHANGE","TUI language change failed. Please try later.");

        // Login and account state errors. Most end with a line asking the user to contact the
        // service provider, after a \n break.
        resources.put("TXT_ERROR_LOGIN","Login failed. Please contact your service provider for assistance.");
        resources.put("TXT_ERROR_LOGIN_NOTPROVISIONED","Cannot login.\nService is not provisioned.");
        resources.put("TXT_ERROR_PENDING_ACTIVATION","Service is deactivated.\nPlease stand by while service is being re-activated.");
        resources.put("TXT_ERROR_USER_IS_BLOCKED","You have been blocked by the system.\nPlease contact your service provider for assistance.");
        // PIN rejection texts with no slots, covering length, strength and a wrong old code.
        resources.put("TXT_ERROR_CODE_TOO_SHORT","Entered PIN code is too short.");
        resources.put("TXT_ERROR_CODE_TOO_LONG","Entered PIN code is too long.");
        resources.put("TXT_ERROR_CODE_TOO_WEAK","Entered PIN code is too weak.");
        resources.put("TXT_ERROR_CODE_MISMATCH","Entered old PIN code is wrong.");

        // Stage 101 is a welcome page whose Next action wraps an HTTP request in CHECKVERSION.
        // Within the HTTP(...) list, entries are separated by ";" and each pairs a condition with
        // a target. RESULT_CODE=61 leads to 102, RESULT_CODE=0 to SETUP(106), ELSE to 105 and
        // ERROR to 104. A second CHECKVERSION argument, also 104, follows the inner list.
        // <LANG_CODE> in the URL is a literal marker left for the code that runs the script.
        resources.put("TXT_WIZARD_STAGE101",
            "Welcome!\n" +
            "Welcome to Northwind Visual Voicemail\n" +
            "{P^0}\n"+
            "[Exit|ic_media_previous|EXIT]" +
            "[Next|ic_media_next|" +
            "CHECKVERSION(\n" +
            "HTTP(\n" +
            "http://provisioning.northwind.example/ProvisioningServer/Provisioning.svc/HandleRequest?Platform=Hushwave&Action=CheckProvisioning&ServiceCode=VVM&Language=<LANG_CODE>;\n"+
            "RESULT_CODE=61,102;\n"+
            "RESULT_CODE=0,SETUP(106);\n"+
            "ELSE,105;\n"+
            "ERROR,104);\n"+
            "104)\n"+
            "]"
        );

        resources.put("TXT_WIZARD_STAGE102",
            "Provisioning\n"+
            "$CLIENT_TEXT$\n"+
            "[Don't accept|EXIT]"+
            "[I accept|"+
            "HTTP(\n"+
            "http://provisioning.northwind.example/ProvisioningServer/Provisioning.svc/HandleRequest?Platform=Hushwave&Action=Activation&ServiceCode=VVM&Language=<LANG_CODE>&Add_Params=DeviceType:Hushwave;\n"+
            "RESULT_CODE=0,103;\n"+
            "ELSE,105;\n"+
            "ERROR,104)"+
            "]\n"
        );

        // An empty "[]" group fills the second button slot, so this stage offers one button. The
        // same layout ends stages 104, 105, 106 and 113.
        resources.put("TXT_WIZARD_STAGE103",
            "Provisioning success\n"+
            "$CLIENT_TEXT$\n"+
            "[Exit|EXIT(1)]"+
            "[]"
        );

        // Unlike 103 and 105, this stage has fixed body text rather than $CLIENT_TEXT$, so it
        // reads the same whichever request failed. Stages 101, 102, 117 and 118 route their ERROR
        // case here.
        resources.put("TXT_WIZARD_STAGE104",
            "Provisioning error\n"+
            "Error encountered while trying to reach the service provider's servers.\n"+
            "Please try again later or contact your service provider.\n"+
            "Please make sure a data connection is available.\n"+
            "[Exit|EXIT(1)]"+
            "[]"
        );

        // Target of the ELSE branch in stages 101, 102, 114, 115, 117 and 118; the body is
        // $CLIENT_TEXT$, as in stage 103.
        resources.put("TXT_WIZARD_STAGE105",
            "Provisioning error\n"+
            "$CLIENT_TEXT$\n"+
            "[Exit|EXIT(1)]"+
            "[]"
        );

        // Named as the argument of SETUP(...) in stages 101, 114 and 117, and so reached from the
        // RESULT_CODE=0 branch of the version check.
        resources.put("TXT_WIZARD_STAGE106",
            "Setup failed\n"+
            "Something went wrong in the mailbox setup.\n"+
            "Please try again later or contact customer support.\n"+
            "[Exit|EXIT(1)]"+
            "[]"
        );

        // Same title and body as 101, but Next runs a bare NEXT action with no HTTP request.
        resources.put("TXT_WIZARD_STAGE107",
            "Welcome!\n" +
            "Welcome to Northwind Visual Voicemail\n" +
            "{P^0}\n"+
            "[Exit|ic_media_previous|EXIT]" +
            "[Next|ic_media_next|NEXT]"
        );

        // Skip jumps straight to 113, the closing page, passing over the greeting stages, while
        // Next uses NEXT. The body spans three \n-separated paragraphs after the title.
        resources.put("TXT_WIZARD_STAGE108",
            "Welcome!\n" +
            "Northwind Visual Voicemail allows you to listen and manage your voicemail messages directly from your mobile phone.\n"+
            "With Northwind Visual Voicemail there is no need to call your voice mailbox or listen to your messages sequentially. Instead, as soon as a new message is deposited, Northwind Visual Voicemail automatically copies it onto your phone and deposits it into your VVM Inbox.\n"+
            "This allows you to browse and listen to your voice messages in any order and at any time.\n"+
            "[Skip|113][Next|ic_media_next|NEXT]"
        );

        // GREETING_NORMAL_ACTIVATE takes two targets separated by ";", 113 and then 110. Skip goes
        // to 110, which is also the second target of the Next action.
        resources.put("TXT_WIZARD_STAGE109",
                "Personal greeting\n" +
                "When using personalized greetings callers are more likely to leave you voice messages.\n" +
                "With Northwind Visual Voicemail you can personalize voice mailbox greetings from your phone.\n"+
                "Press Next to personalize your greetings.\n" +
                "[Skip|110]"+
                "[Next|ic_media_next|GREETING_NORMAL_ACTIVATE(113;110)]"
        );

        // Confirms skipping the greeting: No returns to 109 and Yes moves on to 111, so 109 and
        // 110 can loop until the user picks one path.
        resources.put("TXT_WIZARD_STAGE110",
                "Greetings\n" +
                "People hearing your voicemail will just hear your phone number. They are more likely to leave a message if you record a greeting. Are you sure you want to skip this step?\n" +
                "[No|109]" +
                "[Yes|111]"
        );

        // Follows the pattern of 109: GREETING_VS_ACTIVATE takes NEXT and 112 as its two targets,
        // and Skip goes to 112.
        resources.put("TXT_WIZARD_STAGE111",
                "Voice signature\n" +
                "Voice signature will be inserted into a standard message.\n" +
                "Press Next to record your voice signature.\n"+
                "[Skip|112]"+
                "[Next|ic_media_next|GREETING_VS_ACTIVATE(NEXT;112)]"
        );

        // Confirms skipping the voice signature: No returns to 111, and Yes runs NEXT with a
        // media-next icon.
        resources.put("TXT_WIZARD_STAGE112",
                "Voice signature\n" +
                "Are you sure you want to skip this step?\n" +
                "[No|111]"+
                "[Yes|ic_media_next|NEXT]"
        );

        // Closing page; Finish runs END, unlike the error pages, which use EXIT(1).
        resources.put("TXT_WIZARD_STAGE113",
            "Thanks!\n"+
            "We hope you'll enjoy using Northwind Visual Voicemail!\n"+
            "[Finish|ic_media_next|END]"+
            "[]"
        );


        //test servers

        resources.put("TXT_WIZARD_STAGE114",
            "Welcome TEST!\n" +
            "Welcome to Northwind Visual Voicemail\n" +
            "{P^0}\n"+
            "[Exit|ic_media_previous|EXIT]" +
            "[Next|ic_media_next|CHECKVERSION(" +
            "\nHTTP(\n" +
            "http://dl.hushwave.example/omtp_prov/Action.aspx?Platform=Hushwave&Action=CheckProvisioning&ServiceCode=VVM&Language=<LANG_CODE>;\n"+
            "RESULT_CODE=61,115;\n"+
            "RESULT_CODE=0,SETUP(106);\n"+
            "ELSE,105;\n"+
            "ERROR,116);\n116"+
            ")]"
        );

        // Mirrors stage 102 but routes ERROR to 116. It still sends success to 103 and other
        // results to 105, which it shares with the first chain. Here HTTP( and the URL sit on one
        // line, with no newline between them.
        resources.put("TXT_WIZARD_STAGE115",
            "Provisioning TEST\n"+
            "$CLIENT_TEXT$\n"+
            "[Don't accept|EXIT]"+
            "[I accept|"+
            "HTTP(http://dl.hushwave.example/omtp_prov/action.aspx?Platform=Hushwave&Action=Activation&ServiceCode=VVM&Language=<LANG_CODE>&Add_Params=DeviceType:Hushwave;\n"+
            "RESULT_CODE=0,103;\n"+
            "ELSE,105;\n"+
            "ERROR,116)"+
            "]"
        );

        // Unlike 106, this page offers Retry, which jumps back to 114, beside Exit with EXIT(1),
        // so a failed check can be repeated without leaving the wizard.
        resources.put("TXT_WIZARD_STAGE116",
            "Setup failed\n"+
            "Something went wrong in the mailbox setup.\n"+
            "Please try again later or contact customer support.\n"+
            "[Retry|114][Exit|EXIT(1)]"
        );

        // Same script as 101 except that the host is given as a numeric address and RESULT_CODE=61
        // leads to 118 instead of 102.
        resources.put("TXT_WIZARD_STAGE117",
            "Welcome!\n" +
            "Welcome to Northwind Visual Voicemail\n" +
            "{P^0}\n"+
            "[Exit|ic_media_previous|EXIT]" +
            "[Next|ic_media_next|CHECKVERSION(\n" +
            "HTTP(\n" +
            "http://203.0.113.35/ProvisioningServer/Provisioning.svc/HandleRequest?Platform=Hushwave&Action=CheckProvisioning&ServiceCode=VVM&Language=<LANG_CODE>;\n"+
            "RESULT_CODE=61,118;\n"+
            "RESULT_CODE=0,SETUP(106);\n"+
            "ELSE,105;\n"+
            "ERROR,104);\n"+
            "104)\n"+
            "]"
        );

        // Same as 102 apart from the host; success, other results and errors go to the same shared
        // stages 103, 105 and 104.
        resources.put("TXT_WIZARD_STAGE118",
            "Provisioning\n"+
            "$CLIENT_TEXT$\n"+
            "[Don't accept|EXIT]"+
            "[I accept|"+
            "HTTP(\n"+
            "http://203.0.113.35/ProvisioningServer/Provisioning.svc/HandleRequest?Platform=Hushwave&Action=Activation&ServiceCode=VVM&Language=<LANG_CODE>&Add_Params=DeviceType:Hushwave;\n"+
            "RESULT_CODE=0,103;\n"+
            "ELSE,105;\n"+
            "ERROR,104)"+
            "]"
        );


        // Stages 119 through 141 are all registered with empty text.
        resources.put("TXT_WIZARD_STAGE119",
            "");

        resources.put("TXT_WIZARD_STAGE120",
            "");

        resources.put("TXT_WIZARD_STAGE121",
            "");

        resources.put("TXT_WIZARD_STAGE122",
            "");

        resources.put("TXT_WIZARD_STAGE123",
            "");

        resources.put("TXT_WIZARD_STAGE124",
            "");

        resources.put("TXT_WIZARD_STAGE125",
            "");

        resources.put("TXT_WIZARD_STAGE126",
            "");

        resources.put("TXT_WIZARD_STAGE127",
            "");

        resources.put("TXT_WIZARD_STAGE128",
            "");

        resources.put("TXT_WIZARD_STAGE129",
            "");

        resources.put("TXT_WIZARD_STAGE130",
            "");


        resources.put("TXT_WIZARD_STAGE131",
            "");

        resources.put("TXT_WIZARD_STAGE132",
            "");

        resources.put("TXT_WIZARD_STAGE133",
            "");

        resources.put("TXT_WIZARD_STAGE134",
            "");

        resources.put("TXT_WIZARD_STAGE135",
            "");

        resources.put("TXT_WIZARD_STAGE136",
            "");

        resources.put("TXT_WIZARD_STAGE137",
            "");

        resources.put("TXT_WIZARD_STAGE138",
            "");

        resources.put("TXT_WIZARD_STAGE139",
            "");

        resources.put("TXT_WIZARD_STAGE140",
            "");

        resources.put("TXT_WIZARD_STAGE141",
            "");


        // Holds the shared opening text of stages 101, 107, 114 and 117 (title, welcome line and
        // {P^0}) without any button groups.
        resources.put(
                "TXT_WIZARD_START_PLACEHOLDER",
                "Welcome!\n" +
                "Welcome to Northwind Visual Voicemail\n" +
                "{P^0}"
        );

        // Single confirmation question; the Yes and No labels come from TXT_CMDYES and TXT_CMDNO.
        resources.put("TXT_EXIT_QUERY","Are you sure you want to exit?");

        // Mailbox state errors in the same two-line form as the login errors, with a \n before the
        // contact line.
        resources.put("TXT_ERROR_MAILBOX_UNKNOWN","Mailbox is unknown.\nPlease contact your service provider for assistance.");
        resources.put("TXT_ERROR_MAILBOX_UNINITIALIZED","Mailbox is not initialized.\nPlease contact your service provider for assistance.");



        resources.put("TXT_VERY_FIRST_TIME_ROAMING_MSG","A new message has arrived. Receiving the message while roaming \u00a0is subject to payment for Data usage. In case you are not interested in receiving the message, click \u2013 Block. Please note, you will still be able to hear the message by calling *151 (for fee). In case you are interested in receiving the message, or you have a roaming data package, or you are interested to purchase one, click \u2013 Accept.");
        resources.put("TXT_ROAMING_NORMAL_QUERY","You changed your Northwind Visual Voicemail setting to \"Always allow\". You will be charged standard data roaming rate to download your messages.\nTo be notified of new voicemail without incurring data charges select \u201cCall TUI\u201d.\nPlease confirm.\n");
        resources.put("TXT_ROAMING_ASK_ONCE_QUERY","You changed your Northwind Visual Voicemail setting to \"Ask once\". You will be notified on first new message while roaming.\nPlease confirm.");
        resources.put("TXT_ROAMING_TUI_ONLY_QUERY","You changed your Northwind Visual Voice Mail service for notification mode only. You will be notified by a pop up for new messages and you will be able to listen to the message by dialing *151\n");
        // {0} takes the number to dial. The quoted option name matches the TXT_ROAMING_LEGACY
        // label, so renaming that option means editing both.
        resources.put("TXT_ROAMING_OFF_QUERY","Activating \"SMS notification only\" while abroad means you will not incur any charges for Visual Voicemail while travelling.\nYou will be notified of new voicemail messages by SMS and will need to dial {0} to listen to them.\nAre you sure you'd like to switch \"SMS notification only\" on?");
        resources.put("TXT_ROAMING_MANUALACTIVATION_MSG","Messages will be downloaded while roaming. Do you want to register to a data plan?");
        resources.put("TXT_ROAMING_TITLE","Usage abroad");
        // Success texts for PIN, language and greeting changes, each ending in an exclamation
        // mark; TXT_INBOX_CHANGE_SUCCESS follows the same form later.
        resources.put("TXT_PIN_CHANGE_SUCCESS","TUI PIN code was successfully changed!");
        resources.put("TXT_LANGUAGE_CHANGE_SUCCESS","TUI language was successfully changed!");
        resources.put("TXT_GREETING_CHANGE_SUCCESS","Greetings were successfully updated!");
        resources.put("TXT_ERROR_SYSTEM","System error!\nPlease contact your service provider for assistance.");
        resources.put("TXT_ERROR_NOT_ACTIVATED","Service is not activated!\nPlease contact your service provider for assistance.");
        // Type names for non-voice items in the message list, beside TXT_VOICEMSG above.
        resources.put("TXT_FAXMESSAGE","Fax message");
        resources.put("TXT_VIDEOMESSAGE","Video message");
        resources.put("TXT_MISSEDCALL","Missed call");

        // Viewer command labels; TXT_ZOOMIN and the page commands are added later next to the fax
        // viewer comment.
        resources.put("TXT_ZOOMOUT","Zoom out");
        resources.put("TXT_OPENCONTACT","Open contact");
        resources.put("TXT_OPENFAX","Open fax");
        resources.put("TXT_VIA_VOICEMESSAGE","Via Voice message");
        resources.put("TXT_PAUSE","Pause");
        resources.put("TXT_CONTINUE","Continue");

        resources.put("TXT_ERROR_DEPOSITFAILED","Message deposit has failed!");

        // {0} takes the list of failed recipients. "\n\n" puts a blank line before and after it,
        // so a value of "A, B" shows on a line of its own between the two sentences.
        resources.put("TXT_FAILEDTO_MSG","The following recipient(s) did not receive you message:\n\n{0}\nEither the relevant voicemail provider is unreachable, or no such mailbox(es) exist!");

        resources.put("TXT_CMDCONTACTS","Contacts");

        // Built from four concatenated lines; the question in the second line gets a Yes or No
        // answer, and the third and fourth explain each choice.
        resources.put("TXT_SIM_SWITCH_QUERY",
                "SIM card change was detected.\n" +
                "Do you wish to activate the new SIM?\n" +
                "If this is a temporary change, you should answer No, but Northwind Visual Voicemail will not be operational until you switch back to the original SIM.\n" +
                "Please note that if you press Yes, all existing messages will be replaced by the messages of the new SIM.");
        
        // Warning and limit texts for the server and the client, in parallel wording.
        resources.put("TXT_SERVER_QUOTA_NEAR","Warning: server quota is near to be reached. Please delete some messages.");
        resources.put("TXT_SERVER_QUOTA_REACHED","Server quota is reached. Please delete some messages.");
        resources.put("TXT_CLIENT_QUOTA_NEAR","Warning: client quota is near to be reached. Please delete some messages.");
        resources.put("TXT_CLIENT_QUOTA_REACHED","Client quota is reached. Please delete some messages.");

        // Submenu labels for reply channels; TXT_REPLY_VIA_VOICESMS adds a fourth later.
        resources.put("TXT_REPLY_VIA_SMS","Via SMS");
        resources.put("TXT_REPLY_VIA_MMS","Via MMS");
        resources.put("TXT_REPLY_VIA_EMAIL","Via E-mail");

        // Timeout and state-change errors, each with a second line after \n.
        resources.put("TXT_ERROR_ACTION_TIMEOUT","Server is not responding!\nPlease try again later or contact your service provider for assistance.");

        resources.put("TXT_ERROR_PROTOCOL_STATE","State change failed\nPlease try again later or contact your service provider for assistance.");

        // Counterpart of TXT_ERROR_INSTALL_WHILE_OFFLINE for the roaming case.
        resources.put("TXT_ERROR_INSTALL_WHILE_ROAMING",
                "You are currently in roaming network, installation will continue once you are back to your home network.");

        // Per-message roaming question, next to the ask-once texts above.
        resources.put("TXT_ROAMING_NEWMSG_ASKALWAYS","Roaming: You have new message(s). Allow connection this time only?");

        // TXT_ROAMING_CALL_TUI and TXT_CALL_TUI further down hold the same "Call TUI" text under
        // two keys.
        resources.put("TXT_ROAMING_LEGACY","SMS notification only");
        resources.put("TXT_ROAMING_CALL_TUI","Call TUI");

        resources.put("TXT_INBOX_CHANGE_SUCCESS","Inbox was successfully updated!");

        // The message points the user at the device date and time settings.
        resources.put("TXT_LICENSE_TAMPERING","License check failed!\nPlease check that the device date & time is set properly or contact your provider helpdesk.");

        resources.put("TXT_CMDBYTYPE","By Type");
        
        // Group and open commands for list entries.
        resources.put("TXT_EXPAND","Expand");
        resources.put("TXT_COLLAPSE","Collapse");
        resources.put("TXT_OPENMSG","Open");
        
        resources.put("TXT_SORT_BY","Sort by");
        
        resources.put("TXT_DEACTIVATE_GREETING","Deactivate");
        resources.put("TXT_GREETING_NOMESSAGE","No message");

        // Prompt and duplicate-name error used when naming a greeting; TXT_GREETING_NAME_EMPTY
        // later covers the empty case.
        resources.put("TXT_NEW_GREETING_NAME","New greeting name");
        resources.put("TXT_GREETING_NAME_EXIST","Greeting name exists!");

        resources.put("TXT_TAB_TRASH","Trash");

        // Short date pattern in the same % token syntax as the timestamp entries.
        resources.put("TXT_SHORT_DATE","%F%M/%D");

        // Section headings for grouping messages by age.
        resources.put("TXT_HEADER_LAST_WEEK","Last 7 days");
        resources.put("TXT_OLDER","Older");

        // Labels for access point name settings.
        resources.put("TXT_BB_APN_PASSWORD","APN password");
        resources.put("TXT_BB_APN","APN");
        resources.put("TXT_BB_APN_USERNAME","APN username");

        resources.put("TXT_SETTINGS_SOUND","Sounds");

        // Progress texts; TXT_ACTIVE_CHANGE_WAIT repeats the generic TXT_PLEASEWAIT text.
        resources.put("TXT_DEPOSIT_WAIT","Depositing message, please wait..");

        resources.put("TXT_ACTIVE_CHANGE_WAIT","Please wait...");
        resources.put("TXT_SETTINGS_CHANGE_WAIT","Change of settings, please wait...");

        // Two slots joined by a colon: with 3 for {0} and 07 for {1} the result is "3:07". Any
        // zero padding has to be in the values supplied.
        resources.put("TXT_DURATION","{0}:{1}");

        // Full month names, one key per month.
        resources.put("TXT_JANUARY","January");
        resources.put("TXT_FEBRUARY","February");
        resources.put("TXT_MARCH","March");
        resources.put("TXT_APRIL","April");
        resources.put("TXT_MAY","May");
        resources.put("TXT_JUNE","June");
        resources.put("TXT_JULY","July");
        resources.put("TXT_AUGUST","August");
        resources.put("TXT_SEPTEMBER","September");
        resources.put("TXT_OCTOBER","October");
        resources.put("TXT_NOVEMBER","November");
        resources.put("TXT_DECEMBER","December");

        // Abbreviated month names; the February key is spelled TXT_SHORT_FEBUARY, and callers have
        // to use that exact string.
        resources.put("TXT_SHORT_JANUARY","Jan");
        resources.put("TXT_SHORT_FEBUARY","Feb");
        resources.put("TXT_SHORT_MARCH","Mar");
        resources.put("TXT_SHORT_APRIL","Apr");
        resources.put("TXT_SHORT_MAY","May");
        resources.put("TXT_SHORT_JUNE","Jun");
        resources.put("TXT_SHORT_JULY","Jul");
        resources.put("TXT_SHORT_AUGUST","Aug");
        resources.put("TXT_SHORT_SEPTEMBER","Sep");
        resources.put("TXT_SHORT_OCTOBER","Oct");
        resources.put("TXT_SHORT_NOVEMBER","Nov");
        resources.put("TXT_SHORT_DECEMBER","Dec");

        // Full weekday names starting from Sunday.
        resources.put("TXT_SUNDAY","Sunday");
        resources.put("TXT_MONDAY","Monday");
        resources.put("TXT_TUESDAY","Tuesday");
        resources.put("TXT_WEDNESDAY","Wednesday");
        resources.put("TXT_THURSDAY","Thursday");
        resources.put("TXT_FRIDAY","Friday");
        resources.put("TXT_SATURDAY","Saturday");

        // Three-letter weekday names in the same order as the full names.
        resources.put("TXT_SUN","Sun");
        resources.put("TXT_MON","Mon");
        resources.put("TXT_TUE","Tue");
        resources.put("TXT_WED","Wed");
        resources.put("TXT_THU","Thu");
        resources.put("TXT_FRI","Fri");
        resources.put("TXT_SAT","Sat");

        // Day-half markers used next to the time patterns.
        resources.put("TXT_AM","AM");
        resources.put("TXT_PM","PM");

		// Single-message version of the trash question; TXT_TRASHMSGS later takes a count in {0}.
		resources.put("TXT_TRASHMSG","Move a message to Trash folder?");
        
        // Prefixes for reply and forward subjects.
        resources.put("TXT_REPLY_SUBJECT","Re:");
        resources.put("TXT_FORWARD_SUBJECT","Fw:");
        
        resources.put("TXT_SETTINGS_WAIT","Applying settings, please wait...");
        resources.put("TXT_SELECT","Select");
        // \n separates the failure statement from the advice line.
        resources.put("TXT_AUDIO_ERROR","Device audio subsystem failed.\nPlease ensure that your device is not in silent mode. Otherwise please contact customer support.");
        
        // Prompt, rename label and purchase label for greetings; TXT_DIAL_EXTERNAL_GREETING later
        // stores the same purchase text.
        resources.put("TXT_SELECT_GREETING_TYPE","Select new greeting type");
        resources.put("TXT_RENAME_GREETING","Rename");
        resources.put("TXT_EXTERNAL_GREETING","Purchase funtone");

        // The count is stored as the text "7", and exactly seven name entries, DEFAULT0 through
        // DEFAULT6, hold non-empty names. TXT_SOUNDS_DEFAULT holds "1", matching the DEFAULT1 key.
        resources.put("TXT_SOUNDS_NO","7");
        resources.put("TXT_SOUNDS_DEFAULT","1");
        // Substituting a sound index for {0} forms a file name: 3 gives "not3.mp3".
        resources.put("TXT_SOUND_FILE_PATTERN","not{0}.mp3");
        // Names for sound indexes 0 to 6, with index 0 labelled Off.
        resources.put("TXT_SOUNDS_DEFAULT0","Off");
        resources.put("TXT_SOUNDS_DEFAULT1","Harp");
        resources.put("TXT_SOUNDS_DEFAULT2","Piano bells");
        resources.put("TXT_SOUNDS_DEFAULT3","Piano");
        resources.put("TXT_SOUNDS_DEFAULT4","Sparkle");
        resources.put("TXT_SOUNDS_DEFAULT5","China");
        resources.put("TXT_SOUNDS_DEFAULT6","Electric Piano");
        // DEFAULT7 through DEFAULT10 hold empty text, beyond the count of 7 above.
        resources.put("TXT_SOUNDS_DEFAULT7","");
        resources.put("TXT_SOUNDS_DEFAULT8","");
        resources.put("TXT_SOUNDS_DEFAULT9","");
        resources.put("TXT_SOUNDS_DEFAULT10","");

        // Open command and the recorder and player state labels with the _J suffix.
        resources.put("TXT_CMDOPEN","Open");
        resources.put("TXT_RECORDING_J","Recording");
        resources.put("TXT_PLAYING_J","Playing");

        // Callback label and the error shown when no SD card is present.
        resources.put("TXT_CALLBACK","Call back");
        resources.put("TXT_ERR_NO_SDCARD","Operation failed because there is no SD Card");

        // Errors for a failed external call and for sending mail with no mail account set up.
        resources.put("TXT_INVOKE_ERROR","External API failed");
        resources.put("TXT_NO_EMAIL_ACCOUNT","Please configure at least one email account");

        // Labels for the playback preference; Automatic and Manual are its two values.
        resources.put("TXT_SENDBY","Send by");
        resources.put("TXT_DEFAULTMESSAGEPLAYBACK","Message Playback");
        resources.put("TXT_AUTOMATIC","Automatic");
        resources.put("TXT_MANUAL","Manual");

        resources.put("TXT_CHOOSE_EMAIL_ADDRESS","Select email address");
        
        // Turn-off warning, a note shown while the client is off, and an offer to turn it back on,
        // all about the same on/off state.
        resources.put("TXT_DEACTIVATE_WARNING","Your Northwind Visual Voicemail will be turned off and you will not be able to receive any new messages. Please confirm.");
        resources.put("TXT_ERROR_VVM_NOT_ACTIVE","Note: synchronization with Northwind Visual Voicemail server will not be performed since your Voicemail client was turned off. You can turn it back on the Settings screen.");
        resources.put("TXT_ACTIVATE_SUGGESTION","Your Northwind Visual Voicemail is turned off and you will not be able to receive any new messages. Turn it on now?");

        // The singular case has its own key with no slot; the plural key takes the count in {0},
        // so 3 gives "You have 3 new messages".
        resources.put("TXT_ONE_NEW_MSG","You have one new message");
        resources.put("TXT_MANY_NEW_MSGS","You have {0} new messages");
        
        // Each help text starts with a title line; later lines are joined with \n, and some begin
        // with "*".
        resources.put("TXT_HELP_MAIN","Main\n"+
        		"When opening the Northwind Visual Voicemail client the main view is displayed allowing to access any of the client's views.\n"+
        		"*Inbox - this is where all your messages are placed.\n"+
        		"*Greetings - this is where you can listen and record your greetings.\n"+
        		"*Settings - this is where you can change some settings affecting the Behaviour of the service.");
        
        // TXT_HELP_INBOX and TXT_HELP_UNIFIED_INBOX hold identical text, so editing one leaves the
        // other as it was.
        resources.put("TXT_HELP_INBOX","Inbox\n"+
        		"All voice messages are available to you in the Northwind Visual Voicemail Inbox where you can open the voice messages, play them or perform many other actions.\n"+
        		"Select a message or long tap a message to use the following options:\n"+
        		"*Play a message\n"+
        		"*Call back to the caller.\n"+
        		"*Reply via SMS\n"+
        		"*Forward message via Email or MMS (where applicable)\n"+
        		"*Delete a message.\n"+
        		"*Add a number to an existing contact or create a new contact in phone's address book.");

        resources.put("TXT_HELP_UNIFIED_INBOX","Inbox\n"+
        		"All voice messages are available to you in the Northwind Visual Voicemail Inbox where you can open the voice messages, play them or perform many other actions.\n"+
        		"Select a message or long tap a message to use the following options:\n"+
        		"*Play a message\n"+
        		"*Call back to the caller.\n"+
        		"*Reply via SMS\n"+
        		"*Forward message via Email or MMS (where applicable)\n"+
        		"*Delete a message.\n"+
        		"*Add a number to an existing contact or create a new contact in phone's address book.");

        // A lone "\n" adds an empty line between the overview and the tap instructions.
        resources.put("TXT_HELP_GREETINGS","Greetings\n"+
        		"You may record greetings from your phone and select the active greeting, at anytime. You may add or delete greeting or purchase external greetings.\n"+
        		"\n"+
        		"Select/Tap a greeting to activate it.\n"+
        		"Long tap a greeting to open a menu from where you may activate, record or play a greeting.");
        
        // Help text for the message viewer screen, in the same title-then-items layout.
        resources.put("TXT_HELP_MESSAGEVIEWER","Message viewer\n"+
        		"Displays voice message details and plays the audio file. The following options are available:\n"+
        		"*Play a message with ability to pause, moving forward and backward.\n"+
        		"*Call back to the caller.\n"+
        		"*Reply via SMS\n"+
        		"*Forward message via Email or MMS (where applicable)\n"+
        		"*Delete a message.\n"+
        		"*Add a number to and existing contacts or create a new contact in phone's address book.\n"+
        		"*Switch speaker On/Off: choose playing voice message via handset or loudspeaker (where applicable)");
        
        // The items name the preference labels defined elsewhere here, such as When deleted on
        // server and Remove messages, so a label rename also means editing this text.
        resources.put("TXT_HELP_PREFERENCES","Preferences\n"+
        		"Here you can change several different parameters that define the behavior of Hushwave VVM.\n"+
        		"*When deleted on server - allows controlling what happens to messages in the client when they are removed from the server.\n"+
       			"*Message Playback - play message automatically once opened or not.\n"+
        		"*Default audio - default routing of message audio (headset or loudspeaker)\n"+
        		"*Client lock - apply secret code everytime the client is run.\n"+
       			"*Remove messages - cleanup policy for old messages.\n"+
        		"*When roaming - behavior of the client when connected to a roaming network.");
        
        // Text shown in place of a blank value.
        resources.put("TXT_EMPTY_VALUE","<empty>");
        resources.put("TXT_DELETE_GREETING_QUERY","Delete greeting?");
        resources.put("TXT_CALL_TUI","Call TUI");
                
        // Help for settings: one line for Sounds, one pointing to Preferences, then a blank line
        // and the Preferences items.
        resources.put("TXT_HELP_SETTINGS","Northwind Visual Voicemail Settings\n"+
                "Manage running parameters of Northwind Visual Voicemail functioning\n"+
                "*Sounds: Set the sound of new voicemail notification on the device.\n"+
        		"*Open Preferences.\n"+
        		"\n"+
        		"From Preferences sub menu you may manage:\n"+
        		"*Set Roaming Preferences.\n"+
        		"*Set Default Audio Output of message player (handset or loudspeaker).\n"+
        		"*Set/Change client's PIN code.");
        
        resources.put("TXT_CMDOPEN_CONTACT","Open contact");
        
        // Label and confirmation question for playback while the device is silent.
        resources.put("TXT_SILENT_MODE","Silent mode");
        resources.put("TXT_SILENT_MODE_QUERY","Your device is in silent mode. Do you still want to play a message?");
        
        // PIN errors for a new code equal to the old one and for an expired PIN.
        resources.put("TXT_ERROR_PIN_OLD_NEW_ARE_SAME","New code is the same as old one.");
        resources.put("TXT_ERROR_PASSWORD_CHANGE_REQUIRED","Your PIN is expired. Please change it through VVM Settings.");

        resources.put("TXT_ERROR_CONTACT_DOES_NOT_EXIST","Contact does not exist");
        
        // Voice and video durations use the same two-slot form as TXT_DURATION; the fax text puts
        // a page count in {0}, so 3 gives "3 p.".
        resources.put("TXT_VOICEMSG_DURATION_J","{0}:{1}");
        resources.put("TXT_FAXMSG_PAGES_J","{0} p.");
        resources.put("TXT_VIDEOMSG_DURATION_J","{0}:{1}");
        
        // Configuration error text reported when changing the language.
        resources.put("TXT_LANGUAGE_CHANGE_CONFIG_ERROR","Configuration error. Please contact customer support for assistance.");
        
        //fax viewer
        resources.put("TXT_ZOOMIN","Zoom in");
        // Page and full-screen commands for the fax viewer.
        resources.put("TXT_NEXTPAGE","Next page");
        resources.put("TXT_PREVPAGE","Previous page");
        resources.put("TXT_TOGGLEFULLSCREEN","Toggle full screen");

        // Target label for sending an SMS and an Open command, which shares its text with
        // TXT_CMDOPEN.
        resources.put("TXT_SMS_PHONE","Send SMS to");
        resources.put("TXT_CMDSHOW","Open");

        // Notice that a newer version is available.
        resources.put("TXT_UPGRADE_AVAILABLE","New version available");

        // Lock on and off labels, the setting name and the password label.
        resources.put("TXT_VVMLOCKOFF","Off");
        resources.put("TXT_VVMLOCKON","On");
        resources.put("TXT_VVM_LOCKONOFF","Client lock");
        resources.put("TXT_VVM_LOCK_PASSWORD","Lock password");
        resources.put("TXT_VVM_LOCK_PERIOD","Auto-lock timeout");
        // Each _TITLE pairs with a _VALUE holding the number of minutes as text: PERIOD3 pairs "15
        // Minutes" with "15", and PERIOD1 pairs "None" with "0".
        resources.put("TXT_VVM_LOCK_PERIOD1_TITLE","None");
        resources.put("TXT_VVM_LOCK_PERIOD1_VALUE","0");
        resources.put("TXT_VVM_LOCK_PERIOD2_TITLE","5 Minutes");
        resources.put("TXT_VVM_LOCK_PERIOD2_VALUE","5");
        resources.put("TXT_VVM_LOCK_PERIOD3_TITLE","15 Minutes");
        resources.put("TXT_VVM_LOCK_PERIOD3_VALUE","15");
        resources.put("TXT_VVM_LOCK_PERIOD4_TITLE","30 Minutes");
        resources.put("TXT_VVM_LOCK_PERIOD4_VALUE","30");
        // The six-character minimum and the no-repeats rule appear only as message text; the
        // checks that raise these messages have to use the same limits.
        resources.put("TXT_VVM_LOCK_CONFIRM_PASSWORD","Confirm new password");
        resources.put("TXT_VVM_LOCK_CONFIRM_ERROR","Password mismatch, please retry.");
        resources.put("TXT_VVM_LOCK_PASSWORD_SHORT","Password too short. At least 6 characters are required.");
        resources.put("TXT_VVM_LOCK_PASSWORD_REPEATS","Password too weak. Repeating characters are not allowed.");

        // Title and unlock label for the lock screen, plus the code prompt and wrong-code message.
        resources.put("TXT_VVM_LOCK_SCREEN_TITLE","Voice Mail");
        resources.put("TXT_VVM_LOCK_UNLOCK","Unlock");

        resources.put("TXT_UNLOCK_CODE_QUERY","Enter unlock code");
        resources.put("TXT_UNLOCK_CODE_ERROR","Wrong unlock code!");

        // Warning about low storage space.
        resources.put("TXT_WARNING_NO_SPACE_AVAILABLE","Warning: available storage space is too low. Please delete applications or data, otherwise unpredictable failures may occur.");

        // Contact lookup prompt, send confirmation and the errors for contacts with no phone
        // number or email address.
        resources.put("TXT_SEND_LOOKUP_QUERY","Select a contact from your phone contacts or continue to enter one manually");
        resources.put("TXT_SEND_RECORDED_VM_QUERY","Send recorded message?");
        resources.put("TXT_VM_SEND","Voice Message");
        resources.put("TXT_SELECT_CONTACT","Choose contact");
        resources.put("TXT_CONTACT_NO_PHONE_ERROR","Selected contact has no phone number.");
        resources.put("TXT_CONTACT_NO_EMAIL_ERROR","Selected contact has no email address.");

        // Same text as TXT_EXTERNAL_GREETING, followed by a confirmation question before dialling.
        resources.put("TXT_DIAL_EXTERNAL_GREETING","Purchase funtone");
        resources.put("TXT_EXTERNAL_GREETING_QUERY","Dial funtone service?");

        resources.put("TXT_SETTINGS","Settings");

        // {0} takes the number or name to call: "Call 5551234?".
        resources.put("TXT_CALL_QUERY","Call {0}?");

        resources.put("TXT_EXTERNAL_GREETING_NAME","External Greeting");

        resources.put("TXT_REPLY_VIA_VOICESMS","Via VoiceSMS");

        // The keys TXT_CMDSAVE and TXT_CMDUNSAVE carry the labels Lock and Unlock.
        resources.put("TXT_CLIENT_LOCK","Client lock");
        resources.put("TXT_CMDSAVE","Lock");
        resources.put("TXT_CMDUNSAVE","Unlock");

        resources.put("TXT_CLEANUP","Remove messages");

        // Each _TITLE pairs with a _VALUE holding an age in days as text: AGE4 pairs "Older than a
        // week" with "7", AGE6 "Older than a month" with "30", and AGE1 "Don't remove" with "0".
        resources.put("TXT_CLEANUP_AGE1_TITLE","Don't remove");
        resources.put("TXT_CLEANUP_AGE1_VALUE","0");
        resources.put("TXT_CLEANUP_AGE2_TITLE","Older than 1 day");
        resources.put("TXT_CLEANUP_AGE2_VALUE","1");
        resources.put("TXT_CLEANUP_AGE3_TITLE","Older than 3 days");
        resources.put("TXT_CLEANUP_AGE3_VALUE","3");
        resources.put("TXT_CLEANUP_AGE4_TITLE","Older than a week");
        resources.put("TXT_CLEANUP_AGE4_VALUE","7");
        resources.put("TXT_CLEANUP_AGE5_TITLE","Older than 2 weeks");
        resources.put("TXT_CLEANUP_AGE5_VALUE","14");
        resources.put("TXT_CLEANUP_AGE6_TITLE","Older than a month");
        resources.put("TXT_CLEANUP_AGE6_VALUE","30");

        // These three keys are registered with empty text.
        resources.put("TXT_ERROR_LOGIN_GET_SMS_KLUDGE","");

        resources.put("TXT_SET_PASSWORD","");
        resources.put("TXT_SET_PASSWORD_QUERY","");

        resources.put("TXT_RESTOREMSG","Move to Inbox");

        // The two concatenated parts are joined by \n, so the menu path appears on its own line.
        resources.put("TXT_ERROR_NO_OP_OFF_ROAMING","You are now abroad and your current Northwind Northwind Visual Voicemail roaming setting does not permit this action.\n" +
                "You can change it in Voice Mail->Settings->Preferences->When roaming.");
        // Texts for no network coverage or flight mode, and a short network-problem label.
        resources.put("TXT_ERROR_NO_OP_NO_NETWORK","No network coverage or phone is in flight mode!");
        resources.put("TXT_NETWORK_PROBLEM","Network problem");

        // Text shown when the message list is empty; TXT_EMPTY_MSG_LIST_MESSAGES_SYNC later covers
        // the syncing case.
        resources.put("TXT_EMPTY_MSG_LIST_TEXT","There are no messages");
        resources.put("TXT_CMDPLAY_VIDEO","Play");

        // Uses named slots {curr}, {total} and {zoom} rather than numbered ones; with 2, 5 and 150
        // the text reads "2 of 5 - 150%".
        resources.put("TXT_FAX_PAGE_STATE","{curr} of {total} - {zoom}%");

        resources.put("TXT_ACTIVATE","Activation");

        // Error for an empty greeting name, next to the duplicate-name error above.
        resources.put("TXT_GREETING_NAME_EMPTY","Greeting name is empty!");

        // Two more sound keys registered with empty text.
        resources.put("TXT_SOUNDS_DEFAULT11","");
        resources.put("TXT_SOUNDS_DEFAULT112","");

        resources.put("TXT_SMS_SEND_INFO_BODY_FAILURE","");

        // \n separates the interruption notice from the retry line.
        resources.put("TXT_AUDIO_INTERRUPTED","Audio device was interrupted!\nPlease try again.");

        // Color entries start here; each holds either empty text or a 0x-prefixed six-digit hex
        // value.
        resources.put("COLOR_BG","");

        // Colors for text views, links in normal and focused state, and button titles.
        resources.put("COLOR_TEXTVIEW_TEXTCOLOR","0xffffff");
        resources.put("COLOR_TEXTVIEW_LINKTEXT","0x0000FF");
        resources.put("COLOR_TEXTVIEW_LINKTEXT_FOCUSED","0xFF0000");
        resources.put("COLOR_TEXTVIEW_BUTTONTITLE","0xffffff");
        // Colors for list item title, details and separator, and for unread entries in the message
        // list.
        resources.put("COLOR_LISTITEM_TITLE","0xffffff");
        resources.put("COLOR_LISTITEM_DETAILS","0xb3b3b3");
        resources.put("COLOR_LISTITEM_SEPARATOR","");
        resources.put("COLOR_MSGSLIST_TITLE_UNREAD","0xffffff");
        resources.put("COLOR_MSGSLIST_DETAILS_UNREAD","0xb3b3b3");
        // Colors for the message view; 0xff3300 is shared by time and progress here, and by the
        // unread entries and selected tab below, so changing that accent means editing every one
        // of these keys.
        resources.put("COLOR_MSG_TITLE","0xffffff");
        resources.put("COLOR_MSG_TIME","0xff3300");
        resources.put("COLOR_MSG_PROGRESS","0xff3300");
        resources.put("COLOR_MSG_PROGRESS_SHADOW","0x111111");
        resources.put("COLOR_MSG_FAXPAGE","0xffffff");
        resources.put("COLOR_MSG_FAXPAGE_SHADOW","0x111111");
        resources.put("COLOR_MSG_BUTTONS_TEXT","0x000000");
        resources.put("COLOR_MSG_TRANS","0xffffff");
        // Colors for preference items, in the same title, value and separator layout as the list
        // items.
        resources.put("COLOR_PREFITEM_TITLE","0xffffff");
        resources.put("COLOR_PREFITEM_VALUE","0xb3b3b3");
        resources.put("COLOR_PREFITEM_SEPARATOR","");
        // Colors for the message list in read and unread states, group headers, the search field
        // and buttons.
        resources.put("COLOR_MSGS_TITLE","0xffffff");
        resources.put("COLOR_MSGS_TIME","0x949da5");
        resources.put("COLOR_MSGS_INFO","0x949da5");
        resources.put("COLOR_MSGS_TITLE_UNREAD","0xff3300");
        resources.put("COLOR_MSGS_TIME_UNREAD","0xff3300");
        resources.put("COLOR_MSGS_INFO_UNREAD","0xff3300");
        resources.put("COLOR_MSGS_GROUP","0xdbdbdb");
        resources.put("COLOR_MSGS_GROUP_OPENED","0xdbdbdb");
        resources.put("COLOR_MSGS_SEARCH","0x111111");
        resources.put("COLOR_MSGS_SEARCH_EMPTY","0x888888");
        resources.put("COLOR_MSGS_BUTTONS","0xffffff");

        // Title bar color.
        resources.put("COLOR_APP_TITLE","0xfafafa");

        // Selected and normal tab colors.
        resources.put("COLOR_MSGS_TAB_SELECTED","0xff3300");
        resources.put("COLOR_MSGS_TAB_NORMAL","0xffffff");

        // Colors for greeting name, field titles, a selection background and greeting progress.
        resources.put("COLOR_GRT_NAME","0xffffff");
        resources.put("COLOR_GRT_FIELD_TITLE","0x949da5");
        resources.put("COLOR_SELECTED_BB","0x1a1a1a");
        resources.put("COLOR_GRT_PROGRESS","0x949da6");

        // Colors for list text slots 0 through 8, alternating between 0xffffff and 0xb3b3b3.
        resources.put("COLOR_LIST_TEXT0","0xffffff");
        resources.put("COLOR_LIST_TEXT1","0xffffff");
        resources.put("COLOR_LIST_TEXT2","0xb3b3b3");
        resources.put("COLOR_LIST_TEXT3","0xb3b3b3");
        resources.put("COLOR_LIST_TEXT4","0xffffff");
        resources.put("COLOR_LIST_TEXT5","0xb3b3b3");
        resources.put("COLOR_LIST_TEXT6","0xb3b3b3");
        resources.put("COLOR_LIST_TEXT7","0xb3b3b3");
        resources.put("COLOR_LIST_TEXT8","0xb3b3b3");
        // Colors for selected list title and details.
        resources.put("COLOR_LIST_SEL_TITLE","0x1a1a1a");
        resources.put("COLOR_LIST_SEL_DETAILS","0x1a1a1a");

        resources.put("COLOR_MENU_TEXT","");
        // The _SHORT timestamp patterns are identical to TXT_TIMESTAMP, TXT_TIMESTAMP_TODAY and
        // TXT_TIMESTAMP_YESTERDAY above.
        resources.put("TXT_TIMESTAMP_SHORT","%F%*N %D, %*H:%T");
        resources.put("TXT_TIMESTAMP_TODAY_SHORT","Today, %F%*H:%T");
        resources.put("TXT_TIMESTAMP_YESTERDAY_SHORT","Yesterday, %F%*H:%T");
        // Labels for the voice-to-text preferences and their choices.
        resources.put("TXT_VTT_PREFERENCES","Voice to Text");
        resources.put("TXT_VTT_LANGUAGE","Language");
        resources.put("TXT_VTT_CRUDE_LANGUAGE_REMOVE","Remove");
        resources.put("TXT_VTT_CRUDE_LANGUAGE_INCLUDE","Include");
        resources.put("TXT_VTT_GUESSING_WORD_DEFAULT","Use '?'");
        resources.put("TXT_VTT_GUESSING_WORD_NONE","None");
        resources.put("TXT_VTT_CRUDE_LANGUAGE","Crude Language");
        resources.put("TXT_VTT_GUESSING_WORD","Guessing Word");

        // Extra names for personal greetings numbered 2 to 5; no _1 key is put here.
        resources.put("TXT_GREETING_NORMAL_2","Driving");
        resources.put("TXT_GREETING_NORMAL_3","Away");
        resources.put("TXT_GREETING_NORMAL_4","Meeting");
        resources.put("TXT_GREETING_NORMAL_5","Holiday");

        // Error for a contact that has neither a phone number nor an email address.
        resources.put("TXT_CONTACT_NO_FIT","Selected contact does not have phone numbers or email addresses.");
        
        // Edit and search commands; TXT_EMPTY_SEARCH holds the same text as TXT_CMDSEARCH.
        resources.put("TXT_CMDEDIT","Edit");
        
        resources.put("TXT_CMDSEARCH","Search");
        
        resources.put("TXT_EMPTY_SEARCH","Search");
        
        // Both take the message count in {0}: 3 gives "Move 3 message(s) to Trash folder?" and
        // "Delete 3 message(s)?".
        resources.put("TXT_TRASHMSGS","Move {0} message(s) to Trash folder?");
        resources.put("TXT_DELETEMSGS","Delete {0} message(s)?");
        
        // Audio error for an ongoing call, beside the general TXT_AUDIO_ERROR.
        resources.put("TXT_AUDIO_ERROR_DEVICE_IN_CALL","There is an ongoing phone call. Audio is busy. Please try again later.");

        resources.put("TXT_EMPTY_MSG_LIST_MESSAGES_SYNC","Synchronizing messages\u2026");
        resources.put("TXT_TAB_MSGS","Messages");

        // \n separates the not-saved notice from the discard question.
        resources.put("TXT_GREETING_NOT_SAVED","Recorded greeting not saved!\nDiscard new recording?");

        // Notification text for new messages that are to be heard by calling.
        resources.put("TXT_CALL_TUI_NOTIFICATION","Call VVM to listen new message(s)");
        
        // Scheduled greeting entries; the query key holds empty text and the title key a heading.
        resources.put("TXT_SCHEDULEGREETING_QUERY","");
        resources.put("TXT_SCHEDULEGREETING_TITLE","Scheduled greetings");

        // Stop label used while recording, next to TXT_CBASTOP.
        resources.put("TXT_CBASTOP_RECORDING","Stop & Play");
        resources.put("TXT_PERMANENT","");
        resources.put("TXT_SCHEDULED","");
        // Same text as TXT_GREETING_SYNC_WAIT under a separate key.
        resources.put("TXT_GREETING_SYNC_ACTIVATE_WAIT","Synchronizing greetings, please wait...");
        // Hint text for an email input field.
        resources.put("TXT_EMAIL_EXAMPLE","Place email here");

        // A run of keys registered with empty text.
        resources.put("TXT_ERROR_IMSI_NOT_VALID","");
        resources.put("TXT_ERROR_ROAMING_DATA","");
        resources.put("TXT_CMDADD_TO_EXISTING_CONTACT","");
        resources.put("TXT_CMDBACK","");

        resources.put("TXT_ACTIVATION_MSG_TITLE","");

        resources.put("TXT_MESSAGES_FOUND","");
        resources.put("TXT_FAQ_SHORT_CAPTION","");
        resources.put("TXT_E7_WIFI_ERROR","");
        // Deactivation failure text, and the text shown when deactivation succeeds and the client
        // is about to exit.
        resources.put("TXT_ERROR_DEACTIVATE","Service deactivation has failed!\nPlease contact your service provider for assistance.");
        resources.put("TXT_ADAPTER_RESET_MSG","Service has been successfully deactivated and the client will now exit.");
        // Tip for synchronizing an edited greeting.
        resources.put("TXT_GREETING_TIP","For synchronizing edited preface please press the Back button above");
    }
}
