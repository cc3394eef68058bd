/*
 * Describes a person with every field the server may send, from names and identity to up to three
 * mobile numbers with short numbers, a landline and org data. As a BaseBean it can stand for a
 * receiver, reporting user_id as its id and 2 as its kind. A few helpers turn raw fields into
 * answers: the identity tests, isSelf against the app's current user, the phone display texts and
 * the bound-phone flag. One static empty instance serves as the default user.
 */
package com.prirarix.whistle.common.entity;

import android.text.TextUtils;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * A person: the signed-in user (my_info) as well as any contact, notice sender or class member.
 * getDefaultUser() is the one shared "nobody is logged in" instance, compared with ==.
 */
public class UserBean extends BaseBean {

    /**
     * Created once with every field empty. Because it is shared, a setter called on it changes the
     * default for every holder.
     */
    private static final UserBean DEFAULT_USER = new UserBean();

    /**
     * 2 marks users as a receiver type.
     */
    private int receiverType = 2;

    private String user_id;
    private String u_id;
    private String name;
    private String nick_name;
    private String pinyin;
    private String jid;
    private String sex;
    /** teacher, student or parent */
    private String identity;
    private String head;
    private String student_number;
    private String verify;
    private String skey;
    private String celphone;
    private String celphone_two;
    private String celphone_three;
    private String phone_cornet;
    private String phone_cornet_two;
    private String phone_cornet_three;
    private String landline;
    private String landline_cornet;
    private String email;
    /** the ID card number, sent only when the password is being recovered */
    private String card_number;
    /** the bound mobile number, empty when none is bound */
    private String verify_phone;
    /** 1 when a mobile number is bound */
    private int verify_phone_flag;
    private List<OrgInfoBean> org;
    private List<OrgInfoBean> orgPath;
    private String title;
    private List<String> l_title;
    private List<String> l_subject;
    private List<TitleOrgBean> newTitle;
    private String course_name;
    private String parent_title;
    private String mood_words;
    private String short_url;
    private String pycc;
    private String sznj;
    /**
     * The remark this person added when answering a notice, as listed for each option.
     */
    private String receipt_opt_info;
    /** "2" when the SMS copy of a notice could not be sent to this user */
    private String sms_send_flag;

    /**
     * Returns the same instance on each call, which is what makes the identity test in isSelf
     * work.
     */
    public static UserBean getDefaultUser() {
        return DEFAULT_USER;
    }

    @Override
    public String getId() {
        // The id that BaseBean callers see is user_id, not u_id.
        return user_id;
    }

    @Override
    public int getReceiverType() {
        // No code in this class assigns the field after its start value, so this is always 2.
        return receiverType;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getU_id() {
        return u_id;
    }

    /**
     * Gives the real name, not nick_name.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getIdentity() {
        return identity;
    }

    public boolean isTeacher() {
        // An exact, case-sensitive match. A null or unknown identity makes all three tests false,
        // and at most one of them can be true.
        return "teacher".equals(identity);
    }

    public boolean isStudent() {
        return "student".equals(identity);
    }

    public boolean isParent() {
        return "parent".equals(identity);
    }

    /**
     * True when this is the signed-in user.
     */
    public boolean isSelf() {
        // Looked up on each call, so the answer follows the current login rather than any stored
        // copy.
        UserBean current = WhistleApplication.getInstance2().getCurrentUser();
        // The default-user test comes first, so with nobody logged in this is false. A null
        // user_id is also false, which avoids calling equals on null.
        return current != DEFAULT_USER && user_id != null && user_id.equals(current.getUser_id());
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getStudent_number() {
        return student_number;
    }

    public String getVerify() {
        return verify;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }

    public String getSkey() {
        return skey;
    }

    public void setSkey(String skey) {
        this.skey = skey;
    }

    public String getCelphone() {
        return celphone;
    }

    public void setCelphone(String celphone) {
        this.celphone = celphone;
    }

    public String getCelphone_two() {
        return celphone_two;
    }

    public void setCelphone_two(String celphone_two) {
        this.celphone_two = celphone_two;
    }

    public String getCelphone_three() {
        return celphone_three;
    }

    public void setCelphone_three(String celphone_three) {
        this.celphone_three = celphone_three;
    }

    public String getPhone_cornet() {
        return phone_cornet;
    }

    public void setPhone_cornet(String phone_cornet) {
        this.phone_cornet = phone_cornet;
    }

    public String getPhone_cornet_two() {
        return phone_cornet_two;
    }

    public void setPhone_cornet_two(String phone_cornet_two) {
        this.phone_cornet_two = phone_cornet_two;
    }

    public String getPhone_cornet_three() {
        return phone_cornet_three;
    }

    public void setPhone_cornet_three(String phone_cornet_three) {
        this.phone_cornet_three = phone_cornet_three;
    }

    public String getLandline() {
        return landline;
    }

    public void setLandline(String landline) {
        this.landline = landline;
    }

    public String getLandline_cornet() {
        return landline_cornet;
    }

    public void setLandline_cornet(String landline_cornet) {
        this.landline_cornet = landline_cornet;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Display texts of a number and its short number, e.g. "13800000000 (6123)", which
     * WhistleUtils splits again on PHONE_NUMBER_SEPARATOR + "(" to dial either one.
     */
    private static String phoneText(String number, String cornet) {
        // With no number, the short number stands alone without brackets: an empty number with
        // cornet 6123 gives 6123. Both empty give an empty string.
        if (TextUtils.isEmpty(number)) {
            return TextUtils.isEmpty(cornet) ? "" : cornet;
        }
        // The bracketed form is built only when both values exist, so the separator plus "("
        // appears only then, and splitting on it yields the two parts.
        return TextUtils.isEmpty(cornet) ? number : number + Constants.PHONE_NUMBER_SEPARATOR + "(" + cornet + ")";
    }

    public String getLandlineText() {
        return phoneText(landline, landline_cornet);
    }

    public String getPhoneText1() {
        return phoneText(celphone, phone_cornet);
    }

    public String getPhoneText2() {
        return phoneText(celphone_two, phone_cornet_two);
    }

    public String getPhoneText3() {
        return phoneText(celphone_three, phone_cornet_three);
    }

    /**
     * The non-empty mobile texts, in order; the landline is not one of them.
     */
    public List<String> getPhoneList() {
        List<String> phones = new ArrayList<>();
        // Checks the three slots in order and skips empty ones, so a slot holding only a short
        // number still counts. For example, slot one with only cornet 6123 and slot two with a
        // number give a two-item list starting with 6123.
        for (String text : new String[]{getPhoneText1(), getPhoneText2(), getPhoneText3()}) {
            if (!TextUtils.isEmpty(text)) {
                phones.add(text);
            }
        }
        return phones;
    }

    public String getCard_number() {
        return card_number;
    }

    public String getVerify_phone() {
        return verify_phone;
    }

    public void setVerify_phone(String verify_phone) {
        this.verify_phone = verify_phone;
    }

    public void setVerify_phone_flag(int verify_phone_flag) {
        this.verify_phone_flag = verify_phone_flag;
    }

    /**
     * Reads only the flag. verify_phone is set separately, so changing the number does not change
     * this answer.
     */
    public boolean hasBindPhone() {
        return verify_phone_flag == 1;
    }

    /**
     * Never null, so callers can test size() directly.
     */
    public List<OrgInfoBean> getOrg() {
        // The new list is kept, so items added to the returned list stay in the bean.
        if (org == null) {
            org = new ArrayList<>();
        }
        return org;
    }

    public List<OrgInfoBean> getOrgPath() {
        // Unlike getOrg, this has no guard and may return null.
        return orgPath;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getL_title() {
        return l_title;
    }

    public List<String> getL_subject() {
        return l_subject;
    }

    public List<TitleOrgBean> getNewTitle() {
        return newTitle;
    }

    public String getCourse_name() {
        return course_name;
    }

    public void setCourse_name(String course_name) {
        this.course_name = course_name;
    }

    public String getParent_title() {
        return parent_title;
    }

    public String getMood_words() {
        return mood_words;
    }

    public String getShort_url() {
        return short_url;
    }

    public void setShort_url(String short_url) {
        this.short_url = short_url;
    }

    public String getPycc() {
        return pycc;
    }

    public String getSznj() {
        return sznj;
    }

    public String getReceipt_opt_info() {
        return receipt_opt_info;
    }

    public String getSms_send_flag() {
        return sms_send_flag;
    }
}
