/*
 * Names eight layout resources by fixed int constants, which Java inlines into callers at compile
 * time.
 */
package com.lanlazo;

/**
 * Abstract, so it serves only as a constant holder.
 */
public abstract class R$layout {
   public static final int manual_first_time_tutorial_non_id_ux2 = 2131624742;
   public static final int manual_help_tutorial_ux2 = 2131624743;
   public static final int misnap_activity_misnapworkflow = 2131624769;
   public static final int misnap_detailed_failover_reason_ux2 = 2131624770;
   public static final int misnap_detailed_failover_ux2 = 2131624771;
   public static final int misnap_video_first_time_tutorial_non_id_ux2 = 2131624773;
   public static final int misnap_video_help_tutorial_ux2 = 2131624774;
   public static final int misnap_your_camera_overlay_ux2 = 2131624775;
}
