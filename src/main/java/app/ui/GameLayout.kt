/*
 * Computes pixel margins and padding for the game screen and writes them into the layout params of
 * views that the GameScreen holds. The constructor converts fixed dp sizes once and picks base
 * spacings from the device type. refreshState turns the current orientation and question state
 * into three flags, and every other method reads those flags. relayout runs the full sequence:
 * state refresh, answer rows, top bar, score views, button bar, question views and then top
 * padding. layoutViews can also be called alone, and it refreshes the flags first.
 */
package app.ui

import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import app.core.AppSettings
import app.core.AppSettings.DeviceType
import app.core.AppUtils
import com.selnevik.quiz.MGame.GameScreen

/**
 * gl must already have its views bound, because most methods dereference them with !! and throw if
 * a view is null.
 */
internal class GameLayout(private val gl: GameScreen) {
    
    /**
     * Base spacings in pixels, chosen per device type in init. Rows and images halve, quarter or
     * double sideSpacing and bottomSpacing, and applyLayout rewrites topSpacing on every call.
     */
    private var sideSpacing: Int = 0
    private var bottomSpacing: Int = 0
    private var topSpacing: Int = 0
    private var topOffset: Int = 0
    private var sectionSpacing: Int = 0
    
    /**
     * Rebuilt by refreshState. isTablet means landscape whatever the device type, isMultiplayer is
     * set only for an image question shown in landscape, and isCompact is set once the current
     * question is answered.
     */
    private var isTablet = false
    private var isMultiplayer = false
    private var isCompact = false
    
    /**
     * The activity from the game logic, used as the context for the dp conversions and the
     * orientation checks.
     */
    private val game = gl.logic.getActivity()
    
    // Pre-computed margins in pixels
    private val marginTiny: Int
    private val marginSmall: Int
    private val marginMedium: Int
    private val marginLarge: Int
    private val marginSmallAlt: Int
    private val marginXL: Int
    private val marginXXL: Int
    private val marginHuge: Int
    private val marginXXLAlt: Int
    private val marginBase: Int
    private val marginBig: Int
    private val marginXBig: Int
    private val marginMax: Int
    
    /**
     * Padding applied to all four sides of each answer row; TinyPhone sets it to zero.
     */
    private var paddingAll = 0
    
    init {
        marginTiny = AppUtils.dpToPixelsCached(game, 2)
        marginSmall = AppUtils.dpToPixelsCached(game, 5)
        marginMedium = AppUtils.dpToPixelsCached(game, 8)
        marginLarge = AppUtils.dpToPixelsCached(game, 10)
        marginSmallAlt = AppUtils.dpToPixelsCached(game, 7)
        marginXL = AppUtils.dpToPixelsCached(game, 12)
        marginXXL = AppUtils.dpToPixelsCached(game, 14)
        marginHuge = AppUtils.dpToPixelsCached(game, 15)
        marginXXLAlt = AppUtils.dpToPixelsCached(game, 16)
        marginBase = AppUtils.dpToPixelsCached(game, 20)
        marginBig = AppUtils.dpToPixelsCached(game, 24)
        marginXBig = AppUtils.dpToPixelsCached(game, 30)
        marginMax = AppUtils.dpToPixelsCached(game, 40)
        
        // Initialize spacing values
        paddingAll = marginLarge
        bottomSpacing = marginBase
        sideSpacing = marginBase
        sectionSpacing = marginBig
        topSpacing = marginXL
        
        // Set device-specific values using pre-computed margins
        when (AppSettings.instance.deviceType) {
            // For example, on a TinyPhone in portrait each answer row gets 5dp above and below, so
            // neighbouring rows sit 10dp apart, with 10dp at each side.
            DeviceType.TinyPhone -> {
                paddingAll = 0
                bottomSpacing = marginLarge
                sideSpacing = marginLarge
                topOffset = marginTiny
                sectionSpacing = marginSmall
                topSpacing = marginLarge
            }
            DeviceType.SmallPhone -> {
                paddingAll = marginSmall
                bottomSpacing = marginXXL
                sideSpacing = marginXXLAlt
                topOffset = marginSmall
                sectionSpacing = marginMedium
                topSpacing = marginXL
            }
            // The Phone values equal the defaults set just above, except paddingAll (5dp instead
            // of 10dp), topOffset (5dp) and sectionSpacing (15dp instead of 24dp).
            DeviceType.Phone -> {
                paddingAll = marginSmall
                bottomSpacing = marginBase
                sideSpacing = marginBase
                topOffset = marginSmall
                sectionSpacing = marginHuge
                topSpacing = marginXL
            }
            DeviceType.Tablet -> {
                paddingAll = marginLarge
                bottomSpacing = marginXBig
                sideSpacing = marginXBig
                topOffset = marginLarge
                sectionSpacing = marginBig
                topSpacing = marginXL
            }
            // BigTablet uses the widest values: with 40dp side spacing, landscape rows 1 and 3
            // start 80dp from the edge.
            DeviceType.BigTablet -> {
                paddingAll = marginHuge
                bottomSpacing = marginMax
                sideSpacing = marginMax
                topOffset = marginHuge
                sectionSpacing = marginXBig
                topSpacing = marginHuge
            }
            else -> {} // defaults already set
        }
        // This is only a first value; refreshState reads the orientation again before any layout
        // step uses the flag.
        isTablet = AppUtils.isLandscape(game)
    }
    
    /**
     * Side spacing plus the left system inset in pixels, used for the top bar and the score views
     * so they clear a left cutout or bar. For example, 20dp on a Phone plus the inset.
     */
    private fun computeSideSpacing(): Int {
        val halfSpacing = sideSpacing / 2
        gl.insetLeft
        return sideSpacing + gl.insetLeft
    }
    
    /**
     * Sets padding and margins for the four answer rows. The chosen branch depends on the flags,
     * so refreshState must run first, as relayout does.
     */
    private fun applyLayout() {
        val paddingSize = paddingAll
        gl.answerRow1!!.setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
        gl.answerRow2!!.setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
        gl.answerRow3!!.setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
        gl.answerRow4!!.setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
        
        // Runs before setSpacing so that spacingHelper receives the topSpacing for the current
        // orientation rather than the value from init.
        updateTopSpacing()
        
        gl.spacingHelper.setSpacing(sectionSpacing, topSpacing)
        
        var topBarHeight = gl.topBar!!.height
        if (topBarHeight == 0) {
            // topBar not measured yet
            topBarHeight = AppUtils.dpToPixelsCached(game, 80)
        }
        
        // Row 1
        var layoutParams = gl.answerRow1!!.layoutParams as ConstraintLayout.LayoutParams
        // Only this row's top margin clears the top bar. With the 80dp fallback and Phone spacing
        // that is 80 + 10 + 20 = 110dp, and the rows below it keep the usual half spacing.
        if (isMultiplayer) {
            layoutParams.topMargin = topBarHeight + sideSpacing / 2 + marginBase
            layoutParams.bottomMargin = bottomSpacing / 2
            layoutParams.marginStart = sideSpacing / 2
            layoutParams.marginEnd = sideSpacing
        } else if (isTablet) {
            layoutParams.topMargin = 0
            layoutParams.bottomMargin = bottomSpacing / 2
            layoutParams.marginStart = sideSpacing * 2
            layoutParams.marginEnd = bottomSpacing / 2
        } else {
            layoutParams.topMargin = 0
            layoutParams.bottomMargin = bottomSpacing / 2
            layoutParams.marginStart = sideSpacing
            layoutParams.marginEnd = sideSpacing
        }
        
        // Row 2
        layoutParams = gl.answerRow2!!.layoutParams as ConstraintLayout.LayoutParams
        if (isMultiplayer) {
            layoutParams.topMargin = bottomSpacing / 2
            layoutParams.bottomMargin = bottomSpacing / 2
            layoutParams.marginStart = sideSpacing / 2
            layoutParams.marginEnd = sideSpacing
        } else if (isTablet) {
            layoutParams.topMargin = 0
            layoutParams.bottomMargin = bottomSpacing / 2
            layoutParams.marginStart = bottomSpacing / 2
            layoutParams.marginEnd = sideSpacing * 2
        } else {
            layoutParams.topMargin = bottomSpacing / 2
            layoutParams.bottomMargin = bottomSpacing / 2
            layoutParams.marginStart = sideSpacing
            layoutParams.marginEnd = sideSpacing
        }
        
        // Row 3
        layoutParams = gl.answerRow3!!.layoutParams as ConstraintLayout.LayoutParams
        if (isMultiplayer) {
            layoutParams.topMargin = bottomSpacing / 2
            layoutParams.bottomMargin = bottomSpacing / 2
            layoutParams.marginStart = sideSpacing / 2
            layoutParams.marginEnd = sideSpacing
        } else if (isTablet) {
            layoutParams.topMargin = bottomSpacing / 2
            layoutParams.marginStart = sideSpacing * 2
            layoutParams.marginEnd = bottomSpacing / 2
            // gl.safeArea at 30 or more halves this row's bottom margin; below 30 the full
            // sideSpacing is kept.
            if (gl.safeArea >= 30) {
                layoutParams.bottomMargin = sideSpacing / 2
            } else {
                layoutParams.bottomMargin = sideSpacing
            }
        } else {
            layoutParams.topMargin = bottomSpacing / 2
            layoutParams.bottomMargin = bottomSpacing / 2
            layoutParams.marginStart = sideSpacing
            layoutParams.marginEnd = sideSpacing
        }
        
        // Row 4
        layoutParams = gl.answerRow4!!.layoutParams as ConstraintLayout.LayoutParams
        if (isMultiplayer) {
            layoutParams.topMargin = bottomSpacing / 2
            layoutParams.bottomMargin = sideSpacing
            layoutParams.marginStart = sideSpacing / 2
            layoutParams.marginEnd = sideSpacing
        } else if (isTablet) {
            layoutParams.topMargin = bottomSpacing / 2
            layoutParams.marginStart = bottomSpacing / 2
            layoutParams.marginEnd = sideSpacing * 2
            if (gl.safeArea >= 30) {
                layoutParams.bottomMargin = sideSpacing / 2
            } else {
                layoutParams.bottomMargin = sideSpacing
            }
        } else {
            layoutParams.topMargin = bottomSpacing / 2
            // In portrait the last row ends with the full sideSpacing at the bottom, where the
            // rows above use half of bottomSpacing.
            layoutParams.bottomMargin = sideSpacing
            layoutParams.marginStart = sideSpacing
            layoutParams.marginEnd = sideSpacing
        }
        
        // The params objects were changed in place above. Assigning each one back through
        // setLayoutParams makes the row request a new layout so the new margins take effect.
        gl.answerRow1!!.layoutParams = gl.answerRow1!!.layoutParams
        gl.answerRow2!!.layoutParams = gl.answerRow2!!.layoutParams
        gl.answerRow3!!.layoutParams = gl.answerRow3!!.layoutParams
        gl.answerRow4!!.layoutParams = gl.answerRow4!!.layoutParams
    }
    
    /**
     * In landscape the button bar gets sideSpacing on the left and right, without the inset. In
     * portrait both margins return to zero, which undoes an earlier landscape pass.
     */
    private fun applyButtonMargins() {
        val layoutParams = gl.btnBar!!.layoutParams as ConstraintLayout.LayoutParams
        if (isTablet) {
            layoutParams.rightMargin = sideSpacing
            layoutParams.leftMargin = sideSpacing
        } else {
            layoutParams.leftMargin = 0
            layoutParams.rightMargin = 0
        }
        gl.btnBar?.layoutParams = layoutParams
    }
    
    /**
     * Overrides the topSpacing that init chose, depending on device type and current orientation.
     * For example, a Phone gets 7dp in landscape and 12dp in portrait. Any other device type keeps
     * the previous value.
     */
    private fun updateTopSpacing() {
        when (AppSettings.instance.deviceType) {
            DeviceType.TinyPhone -> if (isTablet) {
                topSpacing = marginSmall
            } else {
                topSpacing = marginLarge
            }
            DeviceType.SmallPhone -> if (isTablet) {
                topSpacing = marginSmallAlt
            } else {
                topSpacing = marginXL
            }
            DeviceType.Phone -> if (isTablet) {
                topSpacing = marginSmallAlt
            } else {
                topSpacing = marginXL
            }
            DeviceType.Tablet -> if (isTablet) {
                topSpacing = marginLarge
            } else {
                topSpacing = marginXL
            }
            DeviceType.BigTablet -> if (isTablet) {
                topSpacing = marginXL
            } else {
                topSpacing = marginHuge
            }
            else -> {}
        }
    }
    
    /**
     * Sets margins for the question image, the title view, the question text and three answer
     * images. Each of the foreDrop views receives the same params object as the view it follows,
     * so it gets identical margins.
     */
    fun layoutViews() {
        refreshState()
        
        var topBarHeight = gl.topBar!!.height
        if (topBarHeight == 0) {
            // topBar not measured yet
            topBarHeight = AppUtils.dpToPixelsCached(game, 80)
        }
        
        // Question Image
        var layoutParams = gl.questionImage!!.layoutParams as ConstraintLayout.LayoutParams
        if (isMultiplayer) {
            if (isCompact) {
                layoutParams.topMargin = marginLarge
            } else {
                // With Phone spacing and the 80dp fallback, the image starts 10 + 80 + 15 = 105dp
                // down. Once the question is answered (compact) this drops to 10dp.
                layoutParams.topMargin = sideSpacing / 2 + topBarHeight + marginHuge
            }
            layoutParams.bottomMargin = sideSpacing
            layoutParams.marginStart = sideSpacing
            layoutParams.marginEnd = sideSpacing / 2
        } else {
            if (isCompact) {
                layoutParams.topMargin = marginLarge
            } else {
                layoutParams.topMargin = marginBase
            }
            layoutParams.marginStart = sideSpacing
            layoutParams.marginEnd = sideSpacing
            layoutParams.bottomMargin = sideSpacing
        }
        gl.questionImage?.layoutParams = layoutParams
        
        // Question Title / Image
        layoutParams = gl.imgTitleView!!.layoutParams as ConstraintLayout.LayoutParams
        if (isMultiplayer) {
            if (isCompact) {
                // In multiplayer this view clears the top bar only in compact mode; otherwise its
                // top margin is zero.
                layoutParams.topMargin = topBarHeight + sideSpacing / 2 + marginBase
            } else {
                layoutParams.topMargin = 0
            }
            layoutParams.bottomMargin = sideSpacing
            layoutParams.marginStart = sideSpacing
            layoutParams.marginEnd = sideSpacing / 2
        } else {
            val seekController = gl.logic.getMultiplayer()
            // An active game controller pushes the title lower in portrait. On a Phone that is 20
            // + 10 + 10 = 40dp, against 10 + 10 = 20dp in landscape or with no active controller.
            if (seekController?.gameController?.active == true) {
                if (isTablet) {
                    layoutParams.topMargin = sideSpacing / 2 + marginLarge
                } else {
                    layoutParams.topMargin = sideSpacing + marginLarge + marginLarge
                }
            } else {
                layoutParams.topMargin = sideSpacing / 2 + marginLarge
            }
            layoutParams.marginStart = sideSpacing
            layoutParams.marginEnd = sideSpacing
            layoutParams.bottomMargin = sideSpacing
        }
        gl.imgTitleView?.layoutParams = layoutParams
        
        // Question Text
        layoutParams = gl.questionText!!.layoutParams as ConstraintLayout.LayoutParams
        // The two branches differ only in the bottom margin: full sideSpacing in landscape, half
        // of bottomSpacing in portrait. On a Phone the start is 10dp and the end 5dp in both.
        if (isTablet) {
            layoutParams.topMargin = 0
            layoutParams.marginStart = bottomSpacing / 2
            layoutParams.marginEnd = bottomSpacing / 4
            layoutParams.bottomMargin = sideSpacing
        } else {
            layoutParams.topMargin = 0
            layoutParams.marginStart = bottomSpacing / 2
            layoutParams.marginEnd = bottomSpacing / 4
            layoutParams.bottomMargin = bottomSpacing / 2
        }
        gl.questionText?.layoutParams = layoutParams
        gl.foreDrop1?.layoutParams = layoutParams
        
        // Answer Image 1
        layoutParams = gl.answerImage1!!.layoutParams as ConstraintLayout.LayoutParams
        // Quarter spacing uses integer division on pixels, so, for example, 30px becomes 7px. In
        // landscape the image gets a 5dp start and end on a Phone; in portrait its end widens to
        // 10dp.
        if (isTablet) {
            layoutParams.topMargin = 0
            layoutParams.marginStart = bottomSpacing / 4
            layoutParams.marginEnd = bottomSpacing / 4
            layoutParams.bottomMargin = sideSpacing
        } else {
            layoutParams.topMargin = 0
            layoutParams.marginStart = bottomSpacing / 4
            layoutParams.marginEnd = bottomSpacing / 2
            layoutParams.bottomMargin = bottomSpacing / 2
        }
        gl.answerImage1?.layoutParams = layoutParams
        gl.foreDrop2?.layoutParams = layoutParams
        
        // Answer Image 2
        layoutParams = gl.answerImage2!!.layoutParams as ConstraintLayout.LayoutParams
        if (isTablet) {
            layoutParams.topMargin = 0
            layoutParams.marginStart = bottomSpacing / 4
            layoutParams.marginEnd = bottomSpacing / 4
            layoutParams.bottomMargin = sideSpacing
        } else {
            layoutParams.topMargin = 0
            layoutParams.marginStart = bottomSpacing / 2
            layoutParams.marginEnd = bottomSpacing / 4
            layoutParams.bottomMargin = bottomSpacing / 2
        }
        gl.answerImage2?.layoutParams = layoutParams
        gl.foreDrop3?.layoutParams = layoutParams
        
        // Answer Image 4
        layoutParams = gl.answerImage4!!.layoutParams as ConstraintLayout.LayoutParams
        if (isTablet) {
            layoutParams.topMargin = 0
            layoutParams.marginStart = bottomSpacing / 4
            layoutParams.marginEnd = bottomSpacing / 2
            layoutParams.bottomMargin = sideSpacing
        } else {
            layoutParams.topMargin = 0
            layoutParams.marginStart = bottomSpacing / 4
            layoutParams.marginEnd = bottomSpacing / 2
            layoutParams.bottomMargin = bottomSpacing / 2
        }
        gl.answerImage4?.layoutParams = layoutParams
        gl.foreDrop4?.layoutParams = layoutParams
    }
    
    /**
     * Order matters: the flags are refreshed first, and applyLayout must run before layoutViews
     * reads the top bar height. updatePadding runs last, after every margin is set.
     */
    fun relayout() {
        refreshState()
        applyLayout()
        applyTopMargins()
        applyMultiplayerMargins()
        applyButtonMargins()
        layoutViews()
        updatePadding()
    }
    
    /**
     * The score views are read before createScoreFlags runs, so any view that was missing keeps a
     * null local and gets no margin during this call. It receives one on the next call.
     */
    fun applyMultiplayerMargins() {
        val topRightLabel = gl.gameShowView?.peekTopRightLabel()
        val flagLeft = gl.gameShowView?.peekFlagLeft()
        val flagRight = gl.gameShowView?.peekFlagRight()
        val scoreRow = gl.gameShowView?.peekScoreRow()
        
        // This local shadows the sideSpacing field and includes the left inset.
        val sideSpacing = computeSideSpacing()
        if (topRightLabel == null) {
            gl.gameShowView?.createScoreFlags()
        }
        
        var params: ViewGroup.MarginLayoutParams
        if (topRightLabel != null) {
            params = topRightLabel.layoutParams as ConstraintLayout.LayoutParams
            params.marginStart = sideSpacing / 2
            topRightLabel.layoutParams = params
        }
        
        if (gl.gameShowView == null) {
            AppUtils.logDebug("setMultiplayer gl.mpVG == null")
        }
        
        if (flagLeft != null) {
            params = flagLeft.layoutParams as ConstraintLayout.LayoutParams
            params.marginStart = sideSpacing
            flagLeft.layoutParams = params
        }
        if (flagRight != null) {
            // flagRight is cast to LinearLayoutCompat params, so its parent must be a
            // LinearLayoutCompat or this cast throws.
            params = flagRight.layoutParams as LinearLayoutCompat.LayoutParams
            params.marginStart = sideSpacing / 2
            flagRight.layoutParams = params
        }
        
        if (scoreRow != null) {
            params = scoreRow.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = sideSpacing
            scoreRow.layoutParams = params
        }
    }
    
    /**
     * The top bar's side margins include the left inset. In landscape its top margin is only the
     * top inset, and the info bar gets sideSpacing without the inset plus a 5dp top margin. In
     * portrait the top margin adds the device's topOffset to the inset.
     */
    fun applyTopMargins() {
        val sideSpacing = computeSideSpacing()
        val params = gl.topBar!!.layoutParams as ConstraintLayout.LayoutParams
        params.leftMargin = sideSpacing
        params.rightMargin = sideSpacing
        if (isTablet) {
            params.topMargin = gl.insetTop
            
            val baseParams = gl.infoBar!!.layoutParams as ConstraintLayout.LayoutParams
            baseParams.leftMargin = this.sideSpacing
            baseParams.rightMargin = this.sideSpacing
            baseParams.topMargin = marginSmall
            gl.infoBar?.layoutParams = baseParams
        } else {
            params.topMargin = topOffset + gl.insetTop
        }
        gl.topBar?.layoutParams = params
    }
    
    /**
     * Reserves top padding for the player's avatar only when updatePadding finds an opponent
     * waiting in portrait. In every other case the padding becomes 0, which clears padding left by
     * an earlier call.
     */
    private fun updatePadding() {
        var padding = 0
        val seekController = gl.logic.getMultiplayer()
        if (seekController != null && seekController.isOpponentWaiting() && !isTablet) {
            padding = gl.logic.getMultiplayer()?.gameController?.meAvatar?.height ?: 0
            // Fall back to a fixed avatar size when it has not been measured yet
            if (padding == 0) {
                // The fallback is 5 + 40 = 45dp; a measured avatar gets its height plus 5dp.
                padding = marginSmall + marginMax
            } else {
                padding += marginSmall
            }
        }
        // Only the top padding changes; the left, right and bottom padding are read back and kept
        // as they are.
        gl.gameLayout?.setPadding(
            gl.gameLayout!!.paddingLeft,
            padding,
            gl.gameLayout!!.paddingRight,
            gl.gameLayout!!.paddingBottom
        )
    }
    
    /**
     * When there is no current question, both isMultiplayer and isCompact stay false.
     */
    fun refreshState() {
        isTablet = AppUtils.isLandscape(game)
        
        isMultiplayer = false
        if (isTablet) {
            if (gl.logic.getCurrentQuestion()?.isImageQuestion == true) {
                isMultiplayer = true
            }
        }
        
        isCompact = false
        if (gl.logic.getCurrentQuestion()?.isAnswered == true) {
            isCompact = true
        }
    }
}
