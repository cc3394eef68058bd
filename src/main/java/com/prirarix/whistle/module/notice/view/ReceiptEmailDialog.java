/*
 * Shows a dialog with one text field for a group name and, on confirm, sends the trimmed name
 * together with the receiver JSON from the fragment's arguments to the server as a custom group. A
 * loading dialog covers the request, and the response closes both that dialog and this fragment.
 * The receivers are kept in the fragment's arguments rather than a field, so a fragment recreated
 * through the empty constructor still has them.
 */
package com.prirarix.whistle.module.notice.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * Asks for a group name and saves the receivers of the sent notice as a custom group.
 */
public class ReceiptEmailDialog extends DialogFragment {

    /**
     * The system makes the dialog again with this constructor; the receivers are in the arguments.
     */
    public ReceiptEmailDialog() {
    }

    /**
     * The receivers are stored under "receiverJson", the same key saveGroup later reads them back
     * with.
     */
    public ReceiptEmailDialog(String receiverJson) {
        Bundle arguments = new Bundle();
        arguments.putString("receiverJson", receiverJson);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The name field is built in code with no layout. It is kept single-line so Enter does not
        // add a new line to the group name.
        final EditText nameEdit = new EditText(getActivity());
        nameEdit.setSingleLine(true);
        nameEdit.setHint(R.string.input_group_name);
        // Passing a null listener still shows the button. The real click handler is set in onShow,
        // because a button set through the builder closes the dialog on every click.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save_receiver_as_group)
                .setView(nameEdit)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The confirm button keeps the dialog open until a name is given.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog has been shown. Setting a new
                // click listener here stops the automatic dismiss, so an empty name leaves the
                // dialog open.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is trimmed, so a name of only spaces counts as empty and shows
                        // the hint as a toast instead of being sent.
                        String groupName = nameEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(groupName)) {
                            ToastUtils.show(getActivity(), R.string.input_group_name);
                            return;
                        }
                        saveGroup(groupName);
                    }
                });
            }
        });
        return dialog;
    }

    private void saveGroup(String groupName) {
        // The loading dialog stays up until the server replies. The callback dismisses it before
        // closing this fragment.
        final Dialog progressDialog = WhistleUtils.showLoadingDialog(getActivity(),
                getString(R.string.saving), false);
        WhistleHttpApi.getInstance().setCustomAuthorityGroupInfo(groupName, getArguments().getString("receiverJson"), new HttpCallback() {
            @Override
            public final void onResponse(HttpResponse2 response) {
                progressDialog.dismiss();
                // The callback expects the response payload to be a DataObject, and its isOk
                // decides the result toast.
                DataObject data = (DataObject) response.data;
                ToastUtils.show(data.isOk() ? "" : "");
                dismiss();
            }
        });
    }
}
