// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The input area of the chat screen: the input row and, under it, the extend menu that "+" opens.
 */
public class EaseChatInputMenu extends LinearLayout {
    private final EaseChatPrimaryMenu primaryMenu;
    private final LinearLayout extendMenu;
    private ChatInputMenuListener listener;

    public EaseChatInputMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
        primaryMenu = new EaseChatPrimaryMenu(context);
        extendMenu = new LinearLayout(context);
        extendMenu.setVisibility(GONE);
        addView(primaryMenu);
        addView(extendMenu);
        primaryMenu.sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = primaryMenu.getInputText();
                if (listener != null && !TextUtils.isEmpty(content)) {
                    primaryMenu.getEditText().setText("");
                    listener.onSendMessage(content);
                }
            }
        });
        primaryMenu.moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extendMenu.setVisibility(extendMenu.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Each item here is a plain text button whose click goes to the menu listener. In the kit, an
     * item also takes an icon and a click listener of its own.
     */
    public void registerExtendMenuItem(String name, final int itemId) {
        Button item = new Button(getContext());
        item.setText(name);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onExtendMenuItemClick(itemId, v);
                }
            }
        });
        extendMenu.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public EaseChatPrimaryMenuBase getPrimaryMenu() {
        return primaryMenu;
    }

    public void showKeyboard() {
        EditText editText = primaryMenu.getEditText();
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideExtendMenuContainer() {
        extendMenu.setVisibility(GONE);
    }

    /**
     * Told when the user sends the text or picks an extend menu item.
     */
    public interface ChatInputMenuListener {

        void onSendMessage(String content);

        void onExtendMenuItemClick(int itemId, View view);
    }
}
