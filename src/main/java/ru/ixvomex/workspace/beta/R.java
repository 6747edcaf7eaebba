package ru.ixvomex.workspace.beta;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black=0x7f060021;
        public static int purple_200=0x7f060316;
        public static int purple_500=0x7f060317;
        public static int purple_700=0x7f060318;
        public static int teal_200=0x7f060328;
        public static int teal_700=0x7f060329;
        public static int white=0x7f06032f;
        public static int white_back=0x7f060330;

        private color() {
        }
    }

    public static final class drawable {
        public static int arrow_back=0x7f08007c;
        public static int attach_file=0x7f08007d;
        public static int call=0x7f080089;
        public static int chat_bubble=0x7f08008a;
        public static int group=0x7f080128;
        public static int ic_active_call=0x7f08012a;
        public static int ic_activity_bookmark=0x7f08012b;
        public static int ic_activity_mention=0x7f08012c;
        public static int ic_activity_reaction=0x7f08012d;
        public static int ic_add=0x7f08012e;
        public static int ic_arrow_down=0x7f080130;
        public static int ic_business=0x7f080131;
        public static int ic_check=0x7f08013c;
        public static int ic_close_small=0x7f08013f;
        public static int ic_copy=0x7f080140;
        public static int ic_done_all=0x7f080141;
        public static int ic_draft=0x7f080142;
        public static int ic_feed=0x7f080143;
        public static int ic_figma_channel_add=0x7f080144;
        public static int ic_figma_channel_call=0x7f080145;
        public static int ic_figma_channel_file=0x7f080146;
        public static int ic_figma_channel_link=0x7f080147;
        public static int ic_figma_channel_mute=0x7f080148;
        public static int ic_figma_channel_photo=0x7f080149;
        public static int ic_figma_channel_search=0x7f08014a;
        public static int ic_figma_channel_settings=0x7f08014b;
        public static int ic_figma_channel_video=0x7f08014c;
        public static int ic_figma_composer_attach=0x7f08014d;
        public static int ic_figma_composer_emoji=0x7f08014e;
        public static int ic_figma_composer_history=0x7f08014f;
        public static int ic_figma_menu=0x7f080150;
        public static int ic_figma_new_chat=0x7f080151;
        public static int ic_figma_notifications=0x7f080152;
        public static int ic_figma_profile_birthday=0x7f080153;
        public static int ic_figma_profile_business=0x7f080154;
        public static int ic_figma_profile_call=0x7f080155;
        public static int ic_figma_profile_email=0x7f080156;
        public static int ic_figma_profile_manager=0x7f080157;
        public static int ic_figma_profile_more=0x7f080158;
        public static int ic_figma_profile_notifications=0x7f080159;
        public static int ic_figma_profile_phone=0x7f08015a;
        public static int ic_figma_profile_schedule=0x7f08015b;
        public static int ic_figma_profile_status=0x7f08015c;
        public static int ic_handshake=0x7f08015d;
        public static int ic_launcher_background=0x7f08015f;
        public static int ic_launcher_foreground=0x7f080160;
        public static int ic_lock=0x7f080161;
        public static int ic_logout=0x7f080162;
        public static int ic_mail=0x7f080166;
        public static int ic_message_delete=0x7f080167;
        public static int ic_message_edit=0x7f080168;
        public static int ic_message_forward=0x7f080169;
        public static int ic_message_reply=0x7f08016a;
        public static int ic_message_select=0x7f08016b;
        public static int ic_nav_calendar=0x7f080170;
        public static int ic_nav_feed=0x7f080171;
        public static int ic_notifications=0x7f080173;
        public static int ic_pin=0x7f080174;
        public static int ic_profile=0x7f080175;
        public static int ic_refresh=0x7f080176;
        public static int ic_search=0x7f080178;
        public static int ic_star=0x7f08017a;
        public static int ic_userid=0x7f08017b;
        public static int ic_visibility=0x7f08017d;
        public static int ic_visibility_off=0x7f08017e;
        public static int icon=0x7f08017f;
        public static int in_call=0x7f080189;
        public static int loader=0x7f08018b;
        public static int new_chat=0x7f080213;
        public static int send=0x7f080228;
        public static int video=0x7f08022c;

        private drawable() {
        }
    }

    public static final class font {
        public static int montserrat_medium=0x7f090000;
        public static int montserrat_regular=0x7f090001;
        public static int montserrat_semibold=0x7f090002;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0f0000;
        public static int ic_launcher_foreground=0x7f0f0001;
        public static int ic_launcher_round=0x7f0f0002;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int message_selected_count=0x7f100002;

        private plurals() {
        }
    }

    public static final class raw {
        public static int aboutlibraries=0x7f110000;
        public static int notification_default=0x7f110002;
        public static int notification_digital=0x7f110003;
        public static int notification_glass=0x7f110004;
        public static int notification_pulse=0x7f110005;
        public static int notification_subtle=0x7f110006;
        public static int workspace_emoji_shortcodes_v17=0x7f110007;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name=0x7f12001f;
        public static int common_cancel=0x7f12004f;
        public static int common_close=0x7f120050;
        public static int gcm_defaultSenderId=0x7f1200ba;
        public static int google_api_key=0x7f1200bb;
        public static int google_app_id=0x7f1200bc;
        public static int google_crash_reporting_api_key=0x7f1200bd;
        public static int google_storage_bucket=0x7f1200be;
        public static int markdown_spoiler_default_header=0x7f120137;
        public static int markdown_spoiler_hidden_state=0x7f120138;
        public static int markdown_spoiler_hide=0x7f120139;
        public static int markdown_spoiler_show=0x7f12013a;
        public static int markdown_spoiler_shown_state=0x7f12013b;
        public static int markdown_structure_bullet_list=0x7f12013c;
        public static int markdown_structure_code_block=0x7f12013d;
        public static int markdown_structure_long_message=0x7f12013e;
        public static int markdown_structure_ordered_list=0x7f12013f;
        public static int markdown_structure_quote=0x7f120140;
        public static int message_composer_attach_files=0x7f120164;
        public static int message_composer_attachment_uploading=0x7f120165;
        public static int message_composer_bold=0x7f120166;
        public static int message_composer_bulleted_list=0x7f120167;
        public static int message_composer_cancel_attachment_upload=0x7f120168;
        public static int message_composer_choose_emoji=0x7f120169;
        public static int message_composer_code=0x7f12016a;
        public static int message_composer_code_block=0x7f12016b;
        public static int message_composer_editing=0x7f12016c;
        public static int message_composer_emoji_item_description=0x7f12016d;
        public static int message_composer_emoji_picker_pane_title=0x7f12016e;
        public static int message_composer_emoji_picker_title=0x7f12016f;
        public static int message_composer_formatting_toolbar=0x7f120170;
        public static int message_composer_italic=0x7f120171;
        public static int message_composer_link=0x7f120172;
        public static int message_composer_link_text=0x7f120173;
        public static int message_composer_mention_item_description=0x7f120174;
        public static int message_composer_mentions_title=0x7f120175;
        public static int message_composer_numbered_list=0x7f120176;
        public static int message_composer_open_drafts=0x7f120177;
        public static int message_composer_placeholder=0x7f120178;
        public static int message_composer_preview=0x7f120179;
        public static int message_composer_preview_attachments_only=0x7f12017a;
        public static int message_composer_preview_empty=0x7f12017b;
        public static int message_composer_preview_region=0x7f12017c;
        public static int message_composer_quote=0x7f12017d;
        public static int message_composer_remove_attachment=0x7f12017e;
        public static int message_composer_save=0x7f12017f;
        public static int message_composer_send=0x7f120180;
        public static int message_composer_spoiler=0x7f120181;
        public static int message_composer_strikethrough=0x7f120182;
        public static int message_composer_upload_cancelled=0x7f120183;
        public static int message_composer_write=0x7f120184;
        public static int message_forward_completed_multiple=0x7f120185;
        public static int message_forward_completed_single=0x7f120186;
        public static int message_forward_preview_empty=0x7f120187;
        public static int message_forward_preview_multiple=0x7f120188;
        public static int message_forward_title_multiple=0x7f120189;
        public static int message_forward_title_single=0x7f12018a;
        public static int message_reaction_applause=0x7f12018b;
        public static int message_reaction_count_description=0x7f12018c;
        public static int message_reaction_heart=0x7f12018d;
        public static int message_reaction_laughter=0x7f12018e;
        public static int message_reaction_like=0x7f12018f;
        public static int message_reaction_more=0x7f120190;
        public static int message_reaction_ok=0x7f120191;
        public static int message_reaction_sadness=0x7f120192;
        public static int message_reaction_surprise=0x7f120193;
        public static int message_reaction_users_description=0x7f120194;
        public static int message_select=0x7f120195;
        public static int message_selection_cancel=0x7f120196;
        public static int message_selection_forward=0x7f120197;
        public static int message_unselect=0x7f120198;
        public static int project_id=0x7f1201e6;
        public static int reaction_picker_close=0x7f1201ea;
        public static int reaction_picker_empty=0x7f1201eb;
        public static int reaction_picker_item_description=0x7f1201ec;
        public static int reaction_picker_load_failed=0x7f1201ed;
        public static int reaction_picker_pane_title=0x7f1201ee;
        public static int reaction_picker_retry=0x7f1201ef;
        public static int reaction_picker_search_hint=0x7f1201f0;
        public static int reaction_picker_search_label=0x7f1201f1;
        public static int reaction_picker_title=0x7f1201f2;
        public static int realtime_connecting=0x7f1201f3;
        public static int realtime_recovering=0x7f1201f4;
        public static int realtime_retry_now=0x7f1201f5;
        public static int workspace_reply_action=0x7f120218;
        public static int workspace_reply_active_title=0x7f120219;
        public static int workspace_reply_add_action=0x7f12021a;
        public static int workspace_reply_add_fragment_action=0x7f12021b;
        public static int workspace_reply_add_fragment_confirm=0x7f12021c;
        public static int workspace_reply_clear_all=0x7f12021d;
        public static int workspace_reply_editing_summary=0x7f12021e;
        public static int workspace_reply_fragment_action=0x7f12021f;
        public static int workspace_reply_fragment_confirm=0x7f120220;
        public static int workspace_reply_fragment_hint=0x7f120221;
        public static int workspace_reply_fragment_selection_area=0x7f120222;
        public static int workspace_reply_fragment_title=0x7f120223;
        public static int workspace_reply_move_left=0x7f120224;
        public static int workspace_reply_move_right=0x7f120225;
        public static int workspace_reply_remove_tab=0x7f120226;
        public static int workspace_reply_selected_fragment=0x7f120227;
        public static int workspace_reply_tab_description=0x7f120228;
        public static int workspace_reply_tabs_description=0x7f120229;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Wokspace=0x7f1302bd;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules=0x7f150000;
        public static int data_extraction_rules=0x7f150001;
        public static int file_provider_paths=0x7f150002;
        public static int network_security_config=0x7f150003;

        private xml() {
        }
    }
}
