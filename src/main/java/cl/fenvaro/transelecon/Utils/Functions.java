/*
 * Groups stateless Android view helpers: fade effects that swap a view's background or change its
 * visibility, color setters, margin animations, date string reformatting and a two-button confirm
 * dialog. The class has no fields, so each method works only on its arguments and any instance
 * serves. The animated methods return at once and finish their work later in animation listeners.
 * Any step that depends on the new view state belongs in the Runnable they accept. The color
 * setters use the theme-aware resource lookup from API 23 up and the older lookup below it.
 */
package cl.fenvaro.transelecon.Utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Silences lint about the deprecated getDrawable(int), getColor(int) and setBackgroundDrawable
 * calls used on older API levels, and about ints passed as resource IDs.
 */
@SuppressWarnings({"ResourceType", "deprecation"})
public class Functions {

    // Fades the view out over 200 ms and swaps its background to the drawable resource icon while
    // it is invisible. It then fades the view back in over 150 ms and only then runs runCallback,
    // so the callback comes about 350 ms after the call.
    public void changeIconBackgroundEfect(final Context context, final View view, final int icon, final Runnable runCallback) {

        view.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // getDrawable with a theme exists from API 21 and setBackground from API 16, so
                // older devices fall back to the deprecated calls for the same effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    view.setBackground(context.getResources().getDrawable(icon, context.getTheme()));
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    view.setBackground(context.getResources().getDrawable(icon));
                else
                    view.setBackgroundDrawable(context.getResources().getDrawable(icon));

                // Starts from the end of the fade-out, so the new background is already set when
                // the view becomes opaque again; a null callback just ends the effect.
                view.animate().alpha(1).setDuration(150).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (runCallback != null)
                            runCallback.run();
                    }
                });
            }
        });
    }
    // Does the same background swap at once, with no animation and no callback.
    public void changeIconBackgroundNoEfect(final Context context, final View view, final int icon) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.setBackground(context.getResources().getDrawable(icon, context.getTheme()));
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(context.getResources().getDrawable(icon));
        else
            view.setBackgroundDrawable(context.getResources().getDrawable(icon));

    }

    // Acts only when instant is false and the view is VISIBLE; otherwise nothing changes. The
    // toolbar fades to full opacity over 100 ms and is set VISIBLE when that ends. The view,
    // started from the toolbar's animation start, fades out over 300 ms and is then set GONE, so
    // the two fades overlap.
    public void showViewEfectMain(final Context context, final View view,
                                  final Toolbar toolbar, final boolean instant) {

        if (!instant && view.getVisibility() == View.VISIBLE)
        {

            toolbar.animate().alpha(1).setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            toolbar.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);

                            view.animate().alpha(0).setDuration(300).setListener(new
                                                                                         AnimatorListenerAdapter() {
                                                                                             @Override
                                                                                             public void onAnimationEnd(Animator animation) {
                                                                                                 super.onAnimationEnd(animation);
                                                                                                 view.setVisibility(View.GONE);
                                                                                             }

                                                                                             @Override
                                                                                             public void onAnimationStart(Animator animation) {
                                                                                                 super.onAnimationStart(animation);
                                                                                             }
                                                                                         });
                        }
                    });
        }
    }


    // Shows with a 500 ms fade-in or hides with a 300 ms fade-out, and skips the animation when
    // the view is already in the target state. On hide, any state other than GONE, including
    // INVISIBLE, is faded and ends as GONE.
    public void showHideViewEfect(final Context context, final View view,
                                  final boolean show) {

        if (show) {
            if (view.getVisibility() != View.VISIBLE) {

                // visible desde transparente, para que el fundido se vea
                view.setAlpha(0);
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1).setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // show is true in this branch, so this keeps the view VISIBLE.
                                view.setVisibility((show ? View.VISIBLE : View.GONE));

                            }


                        });

            }
        } else {

            if (view.getVisibility() != View.GONE) {

                view.animate().alpha(0).setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.setVisibility((show ? View.VISIBLE : View.GONE));
                            }
                        });
            }
        }
    }


    // RunCallback runs once per call, either right away when no animation is needed or at the end
    // of the fade. Unlike the overload without a callback, hide treats INVISIBLE like GONE: it
    // calls back at once and leaves the view INVISIBLE.
    public void showHideViewEfect(final Context context, final View view,
                                  final boolean show,
                                  final Runnable RunCallback) {

        if (show) {
            if (view.getVisibility() != View.VISIBLE) {

                // visible desde transparente, para que el fundido se vea
                view.setAlpha(0);
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1).setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility((show? View.VISIBLE : View.GONE));
                        if(RunCallback!=null)
                            RunCallback.run();
                    }



                });

            } else {
                // The view is already visible, so there is nothing to animate and the caller is
                // told at once.
                if(RunCallback!=null)
                    RunCallback.run();
            }
        } else {

            if (view.getVisibility() != View.VISIBLE) {
                if(RunCallback!=null)
                    RunCallback.run();
            }else {

                    view.animate().alpha(0).setDuration(300)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    view.setVisibility((show? View.VISIBLE : View.GONE));
                                    if(RunCallback!=null)
                                        RunCallback.run();
                                }
                            });

                }
        }
    }

    // Resolves color_id to an ARGB int and tints the image with it; getColor with a theme exists
    // only from API 23.
    public void setImageViewColorFilter(final Context context, final ImageView view, final int
            color_id){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            view.setColorFilter(context.getResources().getColor(
                    color_id, context.getTheme()));
        else
            view.setColorFilter(
                    context.getResources().getColor(color_id));

    }

    // Recolors the current background drawable in place with SRC_ATOP, which paints the color over
    // the drawable's opaque pixels and keeps its shape. The view must already have a background,
    // because getBackground() is used without a null check.
    public void setViewBackgroundTintColor(final Context context, final View view,
                                           final int color_id) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)

            view.getBackground().setColorFilter(
                    context.getResources().getColor(color_id, context.getTheme()),
                    PorterDuff.Mode.SRC_ATOP);

        else
            view.getBackground().setColorFilter(
                    context.getResources().getColor(color_id),
                    PorterDuff.Mode.SRC_ATOP);
    }

    // Sets a single text color resolved from color_id, with the themed lookup from API 23.
    public void setTextColor(final Context context, final TextView view,
                             final int color_id) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setTextColor(context.getResources().getColor(color_id, context.getTheme()));
        } else {
            view.setTextColor(context.getResources().getColor(color_id));
        }
    }


    // If color_id is not a color resource, Resources.NotFoundException is caught and printed, and
    // the background stays as it was.
    public void setViewBackgroundColor(final Context context, final
    View view, final int color_id) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                view.setBackgroundColor(
                        context.getResources().getColor(color_id, context.getTheme()));
            else
                view.setBackgroundColor(
                        context.getResources().getColor(color_id));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    // Takes a string for Color.parseColor such as "#RRGGBB" or "#AARRGGBB"; e.g. "#FF0000" gives
    // opaque red. Both API branches make the same call.
    public void setViewBackgroundColor(final Context context, final
    View view, final String color_id) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                view.setBackgroundColor(Color.parseColor(color_id));
            else
                view.setBackgroundColor(Color.parseColor(color_id));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    // Tints the drawable shown in indeterminate mode with SRC_IN, which keeps the drawable's alpha
    // and replaces its color.
    public void setProgressIndeterminateDrawableColor(final Context context,
                                                      final ProgressBar progress,
                                                      final int color_id) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            progress.getIndeterminateDrawable().setColorFilter(
                    context.getResources().getColor(color_id, context.getTheme()),
                    PorterDuff.Mode.SRC_IN);
        else
            progress.getIndeterminateDrawable().setColorFilter(
                    context.getResources().getColor(color_id),
                    PorterDuff.Mode.SRC_IN);
    }


    // Applies the same tint to the drawable used in determinate mode, so each mode needs its own
    // call to match.
    public void setProgressDeterminateDrawableColor(final Context context,
                                                    final ProgressBar progress,
                                                    final int color_id) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            progress.getProgressDrawable().setColorFilter(
                    context.getResources().getColor(color_id, context.getTheme()),
                    PorterDuff.Mode.SRC_IN);
        else
            progress.getProgressDrawable().setColorFilter(
                    context.getResources().getColor(color_id),
                    PorterDuff.Mode.SRC_IN);
    }


    // Groups digits with the default locale's separator; e.g. 1234567 becomes "1,234,567" in an
    // English locale.
    public String numberFormat(int number) {

        return String.format("%,d", number);

    }


    // Splits "yyyy-MM-dd HH:mm:ss" on the space and then on colons, so a time part "HH:mm:ss"
    // becomes "HH:mm". An empty string returns "". A non-empty one without a space, or without a
    // colon in its time part, throws ArrayIndexOutOfBoundsException.
    public String formateHour(String str) {

        //0             1
        //yyyy-MM-dd HH:mm:ss
        //2017-04-21 05:41:53
        if (str.length() == 0)
            return "";
        String[] split = str.split(" ");
        String[] split_hour = split[1].split(":");
        return split_hour[0] + ":" + split_hour[1];

    }

    // Reorders "yyyy-MM-dd HH:mm:ss" into "HH:mm:ss dd/MM/yyyy": the whole time part comes first,
    // then the date pieces reversed and joined with slashes. Empty input returns "". Input lacking
    // the space or two dashes throws ArrayIndexOutOfBoundsException.
    public String formateDate(String str) {

        //0             1
        //yyyy-MM-dd HH:mm:ss
        //2017-04-21 05:41:53
        if (str.length() == 0)
            return "";

        String[] split = str.split(" ");
        String[] split_date = split[0].split("-");
        return split[1] + " " + split_date[2] + "/" + split_date[1] + "/" + split_date[0];

    }

    // Animates the bottom margin from original_margin_bottom to margin_bottom over ValueAnimator's
    // default 300 ms. The layout params are cast to RelativeLayout.LayoutParams, so the view's
    // parent must be a RelativeLayout or the cast throws.
    public void linearReziseMarginBottomEfect(final Context context, final LinearLayout view,
                                              int original_margin_bottom, int margin_bottom) {

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(original_margin_bottom, margin_bottom);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each frame writes the new margin into the same params object and sets it again
                // to request a new layout; e.g. ofInt(0, 120) steps the margin from 0 to 120.
                params.bottomMargin = (int) animator.getAnimatedValue();
                view.setLayoutParams(params);

            }
        });
        valueAnimator.start();

    }


    // Does the same as the bottom-margin effect, but for topMargin, on a RelativeLayout whose
    // parent is also a RelativeLayout.
    public void relativeReziseMarginTopEfect(final Context context, final RelativeLayout view,
                                             int original_margin_top, int margin_top) {

        final android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout
                .LayoutParams) view.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(original_margin_top, margin_top);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                params.topMargin = (int) animator.getAnimatedValue();
                view.setLayoutParams(params);

            }
        });
        valueAnimator.start();

    }

    // The dialog cannot be cancelled, so back presses and outside touches don't close it and at
    // most one of the two callbacks fires. Either button closes it, and a null runnable just
    // closes it.
    public void showDialogConfirm(final Context context, final String msg,
                                  final String obj_positive, final String obj_negative,
                                  final Runnable rSuccess, final Runnable rCancel) {

        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(obj_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (rSuccess != null) {
                            rSuccess.run();
                        }

                    }
                })
                .setNegativeButton(obj_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (rCancel != null) {
                            rCancel.run();
                        }

                    }
                })
                .show();
    }


}
