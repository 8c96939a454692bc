/*
 * Describes share targets for sending a message; each target holds package name fragments, a MIME
 * type, a subject and a message. getShareSocialMedia builds all eight targets with the caller's
 * subject and message. getInviteSocialMedia uses built-in resource strings with the current price
 * and a link argument that differs per target. Subject and message are read from a MessageDelegate
 * once, at construction, and only the email target's message is parsed as HTML.
 */
package com.elbedor.android.lib.common.util;

import android.content.Context;
import android.text.Html;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;

public class SocialMedium {
    
    /**
     * Package name fragments that identify the target apps; this class does not match them against
     * anything itself.
     */
    private String[] packageNames;
    
    private String type;
    private CharSequence message;
    private String subject;
    
    /**
     * The delegate is read once here, so later changes to what it returns are not picked up. With
     * html true the text passes through Html.fromHtml and is stored as styled text rather than a
     * String.
     */
    public SocialMedium(String[] packageNames, String type, MessageDelegate messageDelegate, boolean html) {
        this.packageNames = packageNames;
        this.type = type;
        this.subject = messageDelegate.getSubject();
        String msg = messageDelegate.getMessage();
        this.message = html ? Html.fromHtml(msg) : msg;
    }

    public String[] getPackageNames() {
        return packageNames;
    }

    public String getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public CharSequence getMessage() {
        return message;
    }

    /**
     * Invite texts come from string resources, formatted with the current price.
     */
    public static SocialMedium[] getInviteSocialMedia(final Context context) {
        return getSocialMedia(context, null);
    }
    
    /**
     * The same subject and message go to every target; only the email target parses its message as
     * HTML.
     */
    public static SocialMedium[] getShareSocialMedia(final Context context, final String subject, final String message) {
        return getSocialMedia(context, new MessageDelegate() {

            @Override
            public String getSubject() {
                return subject;
            }

            @Override
            public String getMessage() {
                return message;
            }
        });
    }
    
    /**
     * With a null sDelegate, each target gets its own default delegate, built just before its
     * SocialMedium because the constructor reads it at once. The defaults share the subject
     * resource and differ only in long versus short message text and the link argument. With a
     * non-null sDelegate, every target reuses that one delegate.
     */
    private static SocialMedium[] getSocialMedia(final Context context, MessageDelegate sDelegate) {

        MessageDelegate delegate = sDelegate != null ? sDelegate : new MessageDelegate() {

            @Override
            public String getSubject() {
                return context.getString(R.string.pt0_tyf_share_msg_subject);
            }

            @Override
            public String getMessage() {
                return context.getString(R.string.pt0_tyf_share_msg_long, getPrice(), "http://res.share.example/forward.html?utm_source=PT0_December_2016&utm_medium=TellAFriend_Email");
            }
        };
        
        // The email target uses the long message, the email MIME type and HTML parsing.
        SocialMedium email = new SocialMedium(new String[] { "android.email", "android.gm" }, "message/rfc822", delegate, true);

        delegate = sDelegate != null ? sDelegate : new MessageDelegate() {

            @Override
            public String getSubject() {
                return context.getString(R.string.pt0_tyf_share_msg_subject);
            }

            @Override
            public String getMessage() {
                return context.getString(R.string.pt0_tyf_share_msg_short, getPrice(), "http://res.share.example/forward.html?utm_source=PT0_December_2016&utm_medium=TellAFriend_Twitter");
            }
        };
        
        // The remaining targets get the short message as plain text, with HTML parsing off.
        SocialMedium twitter = new SocialMedium(new String[] { "twitter", "com.levelup.touiteur", "com.echofon", "com.twidroid" }, "text/plain", delegate, false);
        
        delegate = sDelegate != null ? sDelegate : new MessageDelegate() {

            @Override
            public String getSubject() {
                return context.getString(R.string.pt0_tyf_share_msg_subject);
            }

            @Override
            public String getMessage() {
                return context.getString(R.string.pt0_tyf_share_msg_short, getPrice(), "http://res.share.example/forward.html?utm_source=PT0_December_2016&utm_medium=TellAFriend_Facebook");
            }
        };
        
        SocialMedium facebook = new SocialMedium(new String[] { "facebook" }, "text/plain", delegate, false);

        delegate = sDelegate != null ? sDelegate : new MessageDelegate() {

            @Override
            public String getSubject() {
                return context.getString(R.string.pt0_tyf_share_msg_subject);
            }

            @Override
            public String getMessage() {
                return context.getString(R.string.pt0_tyf_share_msg_short, getPrice(), "http://res.share.example/forward.html?utm_source=PT0_December_2016&utm_medium=TellAFriend_Hangouts");
            }
        };
        
        SocialMedium hangout = new SocialMedium(new String[] { "android.talk" }, "text/plain", delegate, false);

        delegate = sDelegate != null ? sDelegate : new MessageDelegate() {

            @Override
            public String getSubject() {
                return context.getString(R.string.pt0_tyf_share_msg_subject);
            }

            @Override
            public String getMessage() {
                return context.getString(R.string.pt0_tyf_share_msg_short, getPrice(), "http://res.share.example/forward.html?utm_source=PT0_December_2016&utm_medium=TellAFriend_GooglePlus");
            }
        };
        
        SocialMedium googlePlus = new SocialMedium(new String[] { "android.apps.plus" }, "text/plain", delegate, false);

        delegate = sDelegate != null ? sDelegate : new MessageDelegate() {

            @Override
            public String getSubject() {
                return context.getString(R.string.pt0_tyf_share_msg_subject);
            }

            @Override
            public String getMessage() {
                return context.getString(R.string.pt0_tyf_share_msg_short, getPrice(), "http://res.share.example/forward.html?utm_source=PT0_December_2016&utm_medium=TellAFriend_WhatsApp");
            }
        };
        
        SocialMedium whatsapp = new SocialMedium(new String[] { "whatsapp" }, "text/plain", delegate, false);

        delegate = sDelegate != null ? sDelegate : new MessageDelegate() {

            @Override
            public String getSubject() {
                return context.getString(R.string.pt0_tyf_share_msg_subject);
            }

            @Override
            public String getMessage() {
                return context.getString(R.string.pt0_tyf_share_msg_short, getPrice(), "http://res.share.example/forward.html?utm_source=PT0_December_2016&utm_medium=TellAFriend_Skype");
            }
        };
        
        SocialMedium skype = new SocialMedium(new String[] { "skype" }, "text/plain", delegate, false);

        delegate = sDelegate != null ? sDelegate : new MessageDelegate() {

            @Override
            public String getSubject() {
                return context.getString(R.string.pt0_tyf_share_msg_subject);
            }

            @Override
            public String getMessage() {
                return context.getString(R.string.pt0_tyf_share_msg_short, getPrice(), "http://res.share.example/forward.html?utm_source=PT0_December_2016&utm_medium=TellAFriend_Slack");
            }
        };

        SocialMedium hipchat = new SocialMedium(new String[]{ "Slack" }, "text/plain", delegate, false);

        // Order of the returned array: email first, then the seven plain text targets in the order
        // they were built above.
        return new SocialMedium[] { email, twitter, facebook, hangout, googlePlus, whatsapp, skype, hipchat };
    }

    /**
     * Asks the purchase handler for the price of the PRO product. When there is no handler or it
     * returns no price, a fixed default string is used, so the message format never receives null.
     * It is called while targets are built, which fixes the price into their messages at that
     * moment.
     */
    private static String getPrice() {
        String price = null;
        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        if (iapHandler != null) {
            price = iapHandler.getPrice(ElbedorProduct.PRO);
        }
        return price == null ? "\u20ac5.99" : price;
    }
    
    /**
     * Supplies subject and message text; SocialMedium reads each of them once.
     */
    public interface MessageDelegate {
        String getMessage();
        String getSubject();
    }
    
}
