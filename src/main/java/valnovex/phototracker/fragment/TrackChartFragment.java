/*
 * Displays a track's altitude and speed as two stacked line charts whose zoom, pan and highlight
 * follow each other. The track is looked up by the UUID given to newInstance and cached in mTrack.
 * updateChartsUI turns the track's locations into chart entries, using either elapsed time or
 * cumulative distance as x, depending on the stored x-axis setting. The x-axis button opens
 * XAxisTypesDialogFragment with this fragment as its target. The answer arrives in
 * onActivityResult, which saves the setting, swaps the button icon and redraws both charts.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.CoupleChartGestureListener;
import valnovex.phototracker.utils.DistanceUtils;
import valnovex.phototracker.utils.HourAxisValueFormatter;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.Utils;

public class TrackChartFragment extends BaseFragment {

    private static final String TAG = "PhotoTracker";

    /**
     * Argument key for the track UUID; newInstance writes it and updateChartsUI reads it.
     */
    private static final String EXTRA_TRACK_UUID = "phototracker.track_uuid";

    /**
     * Speed is not computed per point: points are gathered into sections, and once a section spans
     * more than this many hours, every point in it gets the section's average speed.
     */
    private static final double TIME_AVERAGE_SPEED = 0.01111111111111111; // 40 seconds, in hours

    /**
     * Request code handed to the x-axis dialog and matched again in onActivityResult.
     */
    private static final int REQUEST_X_AXIS_TYPE = 1;

    /**
     * Loaded on the first updateChartsUI call and reused on later redraws, so the database is read
     * once per fragment instance.
     */
    private Track           mTrack = null;
    ImageButton mXAxisButton;
    ImageButton mRefreshButton;
    LineChart   mAltitudeChartView;
    LineChart   mSpeedChartView;
    private RelativeLayout  mContainerFrame;

    /**
     * Puts the track UUID into the arguments, which updateChartsUI reads; without them
     * getArguments is null, and the resulting exception is caught and logged there.
     */
    public static TrackChartFragment newInstance( UUID trackUuid ) {

        Bundle args = new Bundle();
        args.putSerializable( EXTRA_TRACK_UUID, trackUuid );

        TrackChartFragment fragment = new TrackChartFragment();
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = layoutInflater.inflate( R.layout.fragment_chart, container, false );

        final Toolbar toolbar = (Toolbar) view.findViewById( R.id.chart_toolbar );
        // The toolbar becomes the support action bar only once getAvailableActivity passes in the
        // activity, which is cast to AppCompatActivity; the up arrow finishes that activity.
        getAvailableActivity( new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled( FragmentActivity activity ) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                appCompatActivity.setSupportActionBar( toolbar );
                appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled( true );
                appCompatActivity.getSupportActionBar().setTitle( R.string.track_chart_title );
                toolbar.setNavigationOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        activity.finish();
                    }
                } );
            }
        } );

        // Kept so the click listener can name this fragment as the dialog's target, since inside
        // the anonymous class this refers to the listener.
        final TrackChartFragment thisForCallback = this;
        mXAxisButton = view.findViewById( R.id.x_axis_button );
        // The icon mirrors the stored x-axis setting: a clock for time, a ruler for distance.
        updateXAxisTypeImage();
        mXAxisButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                XAxisTypesDialogFragment fragment = new XAxisTypesDialogFragment();
                fragment.setTargetFragment( thisForCallback, REQUEST_X_AXIS_TYPE );
                fragment.show( getFragmentManager(), "X Axis type" );
            }
        } );

        mRefreshButton = view.findViewById( R.id.refresh_button );
        mRefreshButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Both charts are reset to the full data range, each with its own call.
                mAltitudeChartView.fitScreen();
                mSpeedChartView.fitScreen();
            }
        } );

        mAltitudeChartView = view.findViewById( R.id.altitude_chart_view );
        mSpeedChartView    = view.findViewById( R.id.speed_chart_view );

        // Each chart's gesture listener is given the other chart, so zooming or dragging one is
        // mirrored on the other.
        mAltitudeChartView.setOnChartGestureListener( new CoupleChartGestureListener( mAltitudeChartView, new Chart[] { mSpeedChartView } ) );
        mAltitudeChartView.setOnChartValueSelectedListener( new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected( Entry e, Highlight h ) {
                // Mirrors the selection onto data set 0 of the speed chart; passing false keeps
                // that chart's own listener from firing and bouncing the highlight back here.
                mSpeedChartView.highlightValue( e.getX(), e.getY(), 0, false );
            }
            @Override
            public void onNothingSelected() {
            }
        });
        mSpeedChartView.setOnChartGestureListener( new CoupleChartGestureListener( mSpeedChartView, new Chart[] { mAltitudeChartView } ) );
        mSpeedChartView.setOnChartValueSelectedListener( new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected( Entry e, Highlight h ) {
                mAltitudeChartView.highlightValue( e.getX(), e.getY(), 0, false );
            }
            @Override
            public void onNothingSelected() {
            }
        });

        mContainerFrame = view.findViewById( R.id.container_frame );

        // The charts must be found and wired before this first draw, because updateChartsUI writes
        // into both of them.
        updateChartsUI();

        return view;
    }

    /**
     * Rebuilds both charts from scratch; it runs on view creation and again after the x-axis type
     * changes. Any exception is caught and logged, which can leave the charts cleared with no
     * data.
     */
    private void updateChartsUI() {
        try {
            if ( Utils.isNull(mTrack) ) {
                UUID trackUUID = (UUID) getArguments().getSerializable( EXTRA_TRACK_UUID );
                mTrack = TrackDbHelper.get( getContext() ).getTrack( trackUUID );
            }

            // A missing or empty track returns before the charts are cleared, so they keep
            // whatever they showed.
            if ( Utils.isNull(mTrack)
              || Utils.isNull(mTrack.getTrackData())
              || mTrack.getTrackData().size() == 0
            ) {
                return;
            }

            // Clearing drops the data of a previous draw, so a redraw after an axis change keeps
            // no stale entries.
            mAltitudeChartView.clear();
            mSpeedChartView.clear();

            // Both left axes get the same fixed width, so the plotting areas of the two stacked
            // charts start at the same horizontal position and coupled zooms line up.
            final float yWidth = 35;
            mAltitudeChartView.getAxisLeft().setMaxWidth( yWidth );
            mAltitudeChartView.getAxisLeft().setMinWidth( yWidth );
            mSpeedChartView.getAxisLeft().setMaxWidth( yWidth );
            mSpeedChartView.getAxisLeft().setMinWidth( yWidth );

            ArrayList<Entry> altitudeEntries = new ArrayList<>();
            ArrayList<Entry> speedEntries    = new ArrayList<>();

            // Holds the points of the current speed section until its average is known; their y
            // starts at 0 and is overwritten when the section closes.
            ArrayList<Entry> sectionEntries  = new ArrayList<>();

            TrackLocation firstLocation = ListUtils.getFirst( mTrack.getTrackData() );


            Settings.DistanceUnits units = Settings.get( getContext() ).getDistanceUnits();

            // Starting from the first point makes the first iteration add zero distance and zero
            // time, so the first entries sit at x = 0.
            TrackLocation previousLocation = firstLocation;

            float currentDistance   = 0.0f;
            float sectionDistance   = 0.0f;
            float sectionHours      = 0.0f;
            for ( TrackLocation trackLocation: mTrack.getTrackData() ) {
                // Null locations are skipped without updating previousLocation, so the next delta
                // is measured from the last non-null point.
                if ( Utils.isNull(trackLocation) ) {
                    continue;
                }

                double deltaM  = DistanceUtils.distanceBetween( trackLocation, previousLocation );
                // The delta in metres is divided by 1000 and passed to MetricsUtils.toMiles with
                // the chosen units; the running total is a float, so each double is narrowed when
                // added.
                double deltaMi = MetricsUtils.toMiles( deltaM / 1000.0, units );
                currentDistance += deltaMi;
                float altitudeFt = MetricsUtils.toFeet(trackLocation.getAltitude(), getContext()).floatValue();
                // In time mode x is milliseconds since the first point, e.g. a point 90 s in gets
                // x = 90000; in distance mode x is the running total distance.
                if ( Settings.get( getContext() ).getXAxisType() == XAxisTypesDialogFragment.XAxisTypes.TIME ) {
                    altitudeEntries.add(new Entry(trackLocation.getTimeStamp().getTime() - firstLocation.getTimeStamp().getTime(), altitudeFt));
                } else {
                    altitudeEntries.add(new Entry(currentDistance, altitudeFt));
                }

                // Time
                double rateSeconds = (trackLocation.getTimeStamp().getTime() - previousLocation.getTimeStamp().getTime()) / 1000.0;
                // Milliseconds between consecutive points become hours, e.g. 20000 ms gives 20 s,
                // and 20 / 3600 ≈ 0.00556 h.
                double rateHours   = rateSeconds / 60.0 / 60.0;

                // Speed
                sectionDistance += deltaMi;
                sectionHours    += rateHours;

                if ( Settings.get( getContext() ).getXAxisType() == XAxisTypesDialogFragment.XAxisTypes.TIME ) {
                    sectionEntries.add(new Entry(trackLocation.getTimeStamp().getTime() - firstLocation.getTimeStamp().getTime(), 0));
                } else {
                    sectionEntries.add(new Entry(currentDistance, 0));
                }

                // Example: points at 0 s, 20 s and 45 s give section hours of 0, 0.00556 and
                // 0.0125. Only at the third point does the total pass the threshold of about
                // 0.0111. All three entries then get the section average, e.g. 0.5 / 0.0125 = 40
                // per hour, and the counters restart.
                if ( sectionHours > TIME_AVERAGE_SPEED ) {
                    // do average speed
                    float averageSpeed = 0.0f;
                    // Divides only for positive hours; otherwise the speed stays 0.
                    if ( sectionHours > 0.0f && sectionDistance >= 0.0f ) {
                        averageSpeed = sectionDistance / sectionHours;
                    }
                    for ( Entry sectionEntry: sectionEntries ) {
                        sectionEntry.setY( averageSpeed );
                    }
                    speedEntries.addAll( sectionEntries );
                    sectionEntries.clear();
                    sectionHours    = 0;
                    sectionDistance = 0;
                }

                previousLocation = trackLocation;
            }

            // Points after the last closed section are flushed with their own average, even though
            // they span less than the threshold. With no elapsed time, as in a one-point track,
            // their speed is 0.
            if ( sectionEntries.size() > 0 ) {
                float averageSpeed = 0.0f;
                if (sectionHours > 0.0f && sectionDistance >= 0.0f) {
                    averageSpeed = sectionDistance / sectionHours;
                }
                for (Entry sectionEntry : sectionEntries) {
                    sectionEntry.setY(averageSpeed);
                }
                speedEntries.addAll(sectionEntries);
            }

            XAxis xAltitudeAxis = mAltitudeChartView.getXAxis();
            xAltitudeAxis.setPosition( XAxis.XAxisPosition.BOTTOM );
            XAxis xSpeedAxis = mSpeedChartView.getXAxis();
            xSpeedAxis.setPosition( XAxis.XAxisPosition.BOTTOM );
            // The hour formatter gets the first timestamp and the track's time zone, so it can
            // interpret the millisecond offsets used as x values.
            if ( Settings.get( getContext() ).getXAxisType() == XAxisTypesDialogFragment.XAxisTypes.TIME ) {
                HourAxisValueFormatter hourAxisValueFormatter = new HourAxisValueFormatter(firstLocation.getTimeStamp().getTime(),
                        mTrack.getTimeZone());
                xAltitudeAxis.setValueFormatter( hourAxisValueFormatter );
                xSpeedAxis.setValueFormatter( hourAxisValueFormatter );
            } else {
                // Passing null removes an hour formatter left over from an earlier draw in time
                // mode.
                xAltitudeAxis.setValueFormatter( null );
                xSpeedAxis.setValueFormatter( null );
            }

            YAxis rightAxisOfAltitudeChart = mAltitudeChartView.getAxisRight();
            rightAxisOfAltitudeChart.setEnabled( false );
            rightAxisOfAltitudeChart.setDrawAxisLine( false );
            YAxis rightAxisOfSpeedChart = mSpeedChartView.getAxisRight();
            rightAxisOfSpeedChart.setEnabled( false );
            rightAxisOfSpeedChart.setDrawAxisLine( false );

            // One Description object is shared by both charts and names the x-axis unit for the
            // current mode.
            Description desc = new Description();
            desc.setText( Settings.get( getContext() ).getXAxisType() == XAxisTypesDialogFragment.XAxisTypes.TIME ? getString( R.string.time_metrics )
                                                                                                                 : MetricsUtils.getStringMetrics( R.string.distance_miles, R.string.distance_metrics, getContext() ) );
            int textColor = ContextCompat.getColor( getContext(), R.color.chart_text_color );
            desc.setTextColor( textColor );
            mAltitudeChartView.setDescription( desc );
            mSpeedChartView.   setDescription( desc );

            LineDataSet altDataSet = new LineDataSet( altitudeEntries, getContext().getResources().getString( R.string.track_chart_altitude, MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, getContext() )));

            // The fill uses the same RGB as the line, at alpha 51, about 20% opacity; the speed
            // set below follows the same pattern.
            int altDataSetColor = Color.argb( 255, 254, 162, 95 );
            altDataSet.setColor( altDataSetColor );
            altDataSet.setFillColor( Color.argb( 51, 254, 162, 95 ) );
            altDataSet.setDrawCircles( false );
            altDataSet.setDrawFilled( true );
            altDataSet.setDrawValues( false );
            altDataSet.setMode( LineDataSet.Mode.HORIZONTAL_BEZIER );
            altDataSet.setCubicIntensity( 0.2f );

            LineData altLineData = new LineData( altDataSet );

            mAltitudeChartView.setData( altLineData );

            // Speed entries were flushed section by section in location order, so their x values
            // rise just like the altitude entries.
            LineDataSet spdDataSet = new LineDataSet( speedEntries, getContext().getResources().getString( R.string.track_chart_speed, MetricsUtils.getStringMetrics( R.string.speed_miles, R.string.speed_metrics, getContext() ) ) );

            int spdDataSetColor = Color.argb( 255, 95, 162, 254 );
            spdDataSet.setColor( spdDataSetColor );
            spdDataSet.setFillColor( Color.argb( 51, 95, 162, 254 ) );
            spdDataSet.setDrawCircles( false );
            spdDataSet.setDrawFilled( true );
            spdDataSet.setDrawValues( false );
            spdDataSet.setMode( LineDataSet.Mode.HORIZONTAL_BEZIER );
            spdDataSet.setCubicIntensity( 0.2f );

            LineData spdLineData = new LineData( spdDataSet );

            mSpeedChartView.setData( spdLineData );

            // Axis and legend text on both charts takes the same colour resource as the
            // description, applied after setData.
            if ( !( Utils.isNull(mAltitudeChartView.getXAxis()) ) ) {
                mAltitudeChartView.getXAxis().setTextColor(ContextCompat.getColor( getContext(), R.color.chart_text_color ));
            }
            if ( !( Utils.isNull(mAltitudeChartView.getAxisLeft()) ) ) {
                mAltitudeChartView.getAxisLeft().setTextColor(ContextCompat.getColor( getContext(), R.color.chart_text_color ));
            }
            if ( !( Utils.isNull(mAltitudeChartView.getLegend()) ) ) {
                mAltitudeChartView.getLegend().setTextColor(ContextCompat.getColor( getContext(), R.color.chart_text_color ));
            }

            if ( !( Utils.isNull(mSpeedChartView.getXAxis()) ) ) {
                mSpeedChartView.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if ( !( Utils.isNull(mSpeedChartView.getAxisLeft()) ) ) {
                mSpeedChartView.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if ( !( Utils.isNull(mSpeedChartView.getLegend()) ) ) {
                mSpeedChartView.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }

            // Drops any zoom left from before the redraw, so the new data is shown in full.
            mAltitudeChartView.fitScreen();
            mSpeedChartView.fitScreen();
        } catch ( Exception ex ) {
            // Debug.getStackTrace formats the exception's stack for the log message.
            Log.e( TAG, "updateChartsUI: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex) );
        }
    }

    /**
     * Called at view creation and after each x-axis change, so the icon follows the stored
     * setting.
     */
    private void updateXAxisTypeImage() {
        mXAxisButton.setImageResource( Settings.get( getContext() ).getXAxisType() == XAxisTypesDialogFragment.XAxisTypes.TIME? R.mipmap.ic_clock
                                                                                                                             : R.mipmap.ic_ruler );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Cancelled or failed results are ignored, and the setting stays unchanged.
        if ( resultCode != Activity.RESULT_OK ) {
            return;
        }
        switch ( requestCode ) {
            case REQUEST_X_AXIS_TYPE:
                // The literal key XAxisType has to match the key the x-axis dialog puts in its
                // result; if it is missing, the setting and the charts stay untouched.
                if ( data.getExtras().containsKey("XAxisType") ) {
                    Settings.get( getContext() ).setXAxisType( (XAxisTypesDialogFragment.XAxisTypes) data.getExtras().getSerializable("XAxisType") );
                    updateXAxisTypeImage();
                    updateChartsUI();
                }
                break;
            default:
                // Any other request code is handed to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
