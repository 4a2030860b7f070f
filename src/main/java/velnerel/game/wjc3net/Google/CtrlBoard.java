/*
 * Draws a janggi or chess board with its pieces and turns touch input into moves. Slots 0-31 of
 * the piece array mirror the packed entries of State.U, while slots 32-63 hold temporary markers
 * that findMove fills with the destinations the Ai reports for the selected piece. A press goes
 * through getHotItem, which selects a piece or, when a marker is hit, commits the move through
 * findSuitablePlace; dragging moves the held piece, and release either drops it on a cell or sends
 * it back to its origin. After a committed move UpdatePosition re-reads State, and OnPaint eases
 * each drawn position toward its target and fades out captures, invalidating until a frame has
 * nothing left to move. Automated moves registered from outside use the same selection and move
 * path, split over frames by doAutomatedMove.
 */
package velnerel.game.wjc3net.Google;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MathExt;
import velnerel.lib.defkey;

/**
 * 장기/체스판 출력 클래스
 * 플레이어가 움직일 수 있는 기물을 선택하면 이 기물이 갈 수 있는
 * 위치를 반투명 기물로 표시하여 준다.
 * x축은 오른쪽으로,y축은 아래쪽 방향으로 커지는 좌표계를 사용한다.
 */
public class CtrlBoard extends CtrlBase {

    /**
     * Result of the most recent ai.doMove call, from either a touch drop or an automated move; a
     * drop that returns -1 is rejected.
     */
    public int fLastMove;    // 마지막 doMove 결과
    /** 객체 이벤트 핸들러 인터페이스 */
    public static interface EventHandler {
        /**
         * Callbacks raised by the board after moves, promotions and edits; eventHandler is called
         * without a null check, so a handler must be supplied before any move is made.
         */
        void OnTimeExpired(CtrlPlayerInfo cpi);
        void OnMoveDone();
        void OnPawnUpgrade();
        void OnUpdatePlayerInfo();
        void OnCancelKingMove();
    }

    /**
     * Drawing state of one slot. nType holds only the type bits 8-15 of a State.U entry, and 0
     * marks an empty slot. nState holds the top byte. x, y and z are the drawn position and lift,
     * and nx, ny and nz are the targets they are eased toward. info is a 1-based label index, and
     * tLife is a fade countdown for captured pieces or the packed move code for marker slots.
     */
    class Piece {
        public int nType = 0;
        public int nState;
        public int nIndex;
        public float x, y;
        public float nx, ny;
        public float z, nz;
        public int info, tLife;

        public Piece(int _nIndex) {
            nIndex = _nIndex;
        }
    }

    /**
     * pieceSorted is rebuilt from piece on every draw and then sorted by y, so the index order of
     * piece itself is never changed by drawing.
     */
    Piece piece[] = new Piece[64], pieceSorted[] = new Piece[64];

    static boolean bDrawShadow = false;
    private CtrlRecordList ctrlRecord;
    public Ai ai;
    private Image imgBoard;
    private State state;
    public EventHandler eventHandler = null;
    /**
     * While true, the next drawBoard paints the board image and labels once and caches them with
     * saveBackground.
     */
    boolean bOnFirstDraw = true;
    boolean bChess = false;
    private boolean bWhiteMove = true, bBlackMove = true; // 각 진영 기물의 사용자 조작 허용 여부
    /**
     * Suppresses the capture sound while set; OnPaint clears it after the first frame in which
     * nothing moved or faded.
     */
    public boolean bBatchMode = false;
    public String strMsg = null;

    /**
     * Alpha of the centre message, from 0xff down to 0, while tMsgAlive is its remaining display
     * time before the fade starts.
     */
    float fMsgAlpha = 0;
    long tMsgAlive;

    public CtrlBoard(EventHandler _handler) {
        for (int i = 0; i < 64; i++)
            piece[i] = new Piece(i);
        eventHandler = _handler;
    }

    @Override
    public void finalize() {
    }

    public void setAi(Ai _ai) {
        ai = _ai;
    }

    public void setRecord(CtrlRecordList _record) {
        ctrlRecord = _record;
    }

    public void setState(State _state) {
        state = _state;
    }

    public State getState() {
        return state;
    }

    /**
     * Counts live pieces whose type bits match nType exactly, so pieces of the same kind from the
     * other side are not counted.
     */
    public int countType(int nType) {
        int nAlive = 0;
        for (int i = 0; i < 32; i++) {
            // A captured piece keeps its type but carries state UT_DEAD, so it is not counted
            // as alive. Only slots 0-31 hold real pieces; slots 32-63 are move markers.
            if ((piece[i].nType == nType) && (piece[i].nState != State.UT_DEAD))
                nAlive++;
        }
        return nAlive;
    }

    // 각 진영의 기물 합산 획득
    // true : 16번 이후 기물의 진영, false : 0번부터의 진영
    public int calcScore(boolean bSide) {
        // Sums State.getPriority over 15 live slots: slots 0-14 when bSide is false and 16-30 when
        // it is true. The priority key is the kind (nType >> 8) & 7; for example, nType 0x0300
        // gives kind 3.
        int s = 0, score = 0;
        if (bSide)
            s += 16;
        for (int i = 0; i < 15; i++, s++) {
            if (piece[s].nState != State.UT_DEAD)
                score += state.getPriority((piece[s].nType >> 8) & 7);
        }

        return score;
    }

    /**
     * One-based indices into the CB_Info string array that drawInfo displays under a piece or
     * marker.
     */
    static final int INFO_CASTLING = 1;
    static final int INFO_ENPASSANT = 2;
    static final int INFO_PASSTURN = 3;
    static final int INFO_BANMOVE = 4;
    static final int INFO_STALEMATE = 5;

    public void setBoard(Image _image) {
        imgBoard = _image;
        redrawBoard();
    }

    public void redrawBoard() {
        // Dropping the cached background and raising bOnFirstDraw makes the next OnPaint repaint
        // the board image and labels from scratch.
        imgBackground = null;
        bOnFirstDraw = true;
        invalidate();
    }

    /**
     * Mode numbers also index the CB_Modehelp string array, and pointerPressed treats every mode
     * from MODE_PAUSED upward as showing a message, so their order matters.
     */
    static final int MODE_NORMAL = 0;

    static final int MODE_EDIT = 1;
    static final int MODE_PAUSED = 2;
    static final int MODE_DRAW = 3;

    private int nMode = MODE_NORMAL;

    public void setBoardState(final int _mode) {
        nMode = _mode;
        if (nMode == MODE_NORMAL) {
            strMsg = null;
            fMsgAlpha = 0;
        } else {
            // Any mode other than normal shows its help text at once, replacing the current
            // message.
            setBoardMessage(GameView.getStringArray(R.array.CB_Modehelp)[_mode], true);
        }
    }

    /**
     * Shows the message at full alpha for a tMsgAlive of 5000. bFlush replaces the current text;
     * otherwise the text is appended as a new line.
     */
    public synchronized void setBoardMessage(final String str, final boolean bFlush) {
        fMsgAlpha = 0xff;
        tMsgAlive = 5000;
        if (bFlush || strMsg == null)
            strMsg = str;
        else
            strMsg += "\n" + str;
        defkey.RandomSeed++;

        // Shrinking the stored size makes drawCenterMsg rebuild the cloud from a small box toward
        // the measured text size.
        sizeMsg.x = 10;
        sizeMsg.y = 2;
        invalidate();
    }

    public int getBoardState() {
        return nMode;
    }

    public boolean isNormal() {
        return (nMode == MODE_NORMAL);
    }

    public boolean isEdit() {
        return (nMode == MODE_EDIT);
    }

    public boolean isPaused() {
        return (nMode == MODE_PAUSED);
    }

    public boolean isDrawed() {
        return (nMode == MODE_DRAW);
    }

    public void enableSide(boolean bSide, boolean bEnable) {
        // The true side controls slots 16-31 and the false side controls slots 0-15, as getHotItem
        // filters them.
        if (bSide)
            bWhiteMove = bEnable;
        else
            bBlackMove = bEnable;
    }

    public boolean isEnabled(final boolean bSide) {
        return (bSide) ? bWhiteMove : bBlackMove;
    }

    public void UpdatePosition(boolean bFirstPosition) {
        // Decodes each packed entry: bits 24-31 are the state, bits 8-15 the type, bits 4-7 the
        // column and bits 0-3 the row. For example, the low byte 0x34 gives column 3 and row 4,
        // and these become target coordinates for the animation.
        state.laydownAll();
        int t;
        int i;
        for (i = 0; i < 32; i++) {
            int nOldState = piece[i].nState;
            t = state.U[i];

            piece[i].nType = (t & 0x0000ff00);
            piece[i].nState = (t & 0xff000000);
            piece[i].nx = state.getRealX((t >> 4) & 0xf);
            piece[i].ny = state.getRealY(t & 0xf);
            // On a first layout the pieces jump straight to their cells instead of sliding there,
            // and no fade is started.
            if (bFirstPosition) {
                piece[i].tLife = 0;
                piece[i].x = piece[i].nx;
                piece[i].y = piece[i].ny;
            } else if (nOldState != State.UT_DEAD &&
                    piece[i].nState == State.UT_DEAD)
                // 방금 잡힌 기물만 페이드아웃 시작
                piece[i].tLife = FADEOUT_TIME;
        }
        // Clears every move marker, because any earlier selection no longer matches the new
        // position.
        for (i = 32; i < 64; i++)
            piece[i].nType = 0;
        invalidate();
    }

    /** 상태 배열 정보를 이용해 개별 말을 갱신한다. */
    public void UpdatePosition(int i) {
        // Same decoding as the full update but for one slot, with no snapping and no fade
        // handling; the piece then slides to its new target on the following frames.
        int t = state.U[i];

        piece[i].nType = (t & 0x0000ff00);
        piece[i].nState = (t & 0xff000000);
        piece[i].nx = state.getRealX((t >> 4) & 0xf);
        piece[i].ny = state.getRealY(t & 0xf);
    }

    static final int FADEOUT_TIME = 600;

    /** 장기(체스)판을 인보크된 객체에 그린다. */
    public void OnPaint(Graphics c) {
        // Starts each frame as settled; drawPieces, a dead piece's fade or doAutomatedMove clear
        // the flag if anything is still changing.
        bPositionUpdated = true;
        restoreBackground(c);
        if (imgBackground != null) {
            c.drawImage(imgBackground, 0, 0, 20);
        }
        drawBoard(c);
        if (isEdit())
            drawCanPlace(c);
        drawPieces(c);
        if (strMsg != null && fMsgAlpha > 0) {
            // The message is centred on the board area, with the 10/20 margin split in half.
            int tx = (width + 10) / 2, ty = (height + 20) / 2;
            Misc.drawCloud(c, (int) fMsgAlpha, tx - sizeMsg.x / 2 - 5, ty - sizeMsg.y / 2 - 5,
                    sizeMsg.x + 10, sizeMsg.y + 10, 0, 0);
            c.setAlpha((int) fMsgAlpha);
            drawCenterMsg(c, strMsg, tx, ty);
            c.setAlpha(0xff);
            // The message stays at full alpha until its time runs out, then fades; invalidating
            // every frame keeps the countdown going.
            if (tMsgAlive < 0)
                fMsgAlpha = MathExt.approach(fMsgAlpha, 0, 0.2f, 10);
            tMsgAlive -= mGameView.getDT();
            invalidate();
        }
        // Runs after the pieces are drawn, so the selection made for an automated move is visible
        // for at least one frame before the move executes.
        doAutomatedMove();
        if (bPositionUpdated)
            bBatchMode = false;
    }

    /**
     * A pending automated move in the same packing as Ai moves: source column in bits 12-15,
     * source row in bits 8-11, destination in the low byte. Zero means none is pending.
     */
    int Auto_oneMove = 0;
    boolean bMoveExt = false;
    long Auto_t = 0;
    boolean bPositionUpdated = true;

    /**
     * Only records the move. doAutomatedMove performs it over later frames, and bMoveExt chooses
     * between ai.doMoveExt and ai.doMove.
     */
    public void registerAutomatedMove(int oneMove, boolean _doMoveExternal) {
        _hIndex = -1;
        Auto_oneMove = oneMove;
        bMoveExt = _doMoveExternal;
        invalidate();
    }

    /**
     * Works in two phases across frames. First it hit-tests the source cell as a touch would, with
     * bAutoMove set so the side locks are ignored, which selects and lifts the piece. After more
     * than 100 ms it executes the move. For example, move 0x1234 picks the piece at column 1, row
     * 2.
     */
    public void doAutomatedMove() {
        if (Auto_oneMove != 0) {
            bPositionUpdated = false;
            long tNow = System.currentTimeMillis();

            if (_hIndex == -1) {
                Auto_t = tNow;
                int ix = (Auto_oneMove >> 12) & 0xf;
                int iy = (Auto_oneMove >> 8) & 0xf;
                _hIndex = getHotItem((int) state.getRealX(ix),
                        (int) state.getRealY(iy), true);
                invalidate();
                // If nothing selectable stands on the source cell, the pending move is dropped.
                if (_hIndex == -1)
                    Auto_oneMove = 0;
            } else if (tNow - Auto_t > 100) {
                Piece p = piece[_hIndex];
                ai.bLastMovedPawnUpgrade = false;
                if (bMoveExt)
                    ai.doMoveExt(Auto_oneMove);
                else
                    fLastMove = ai.doMove(Auto_oneMove);
                eventHandler.OnMoveDone();
                state.updateInfo();
                UpdatePosition(false);

                // The moved piece's target lift is reset here so it settles onto its new cell.
                p.nz = 0;
                OnDeselect();
                bMoveExt = false;
                Auto_oneMove = 0;
            }
            invalidate();
        }
    }

    /* 기물 출력시 y축을 기준으로 자동 정렬 */
    void SortByVertical() {
        // The copy is made under the same lock the pointer handlers hold while moving pieces.
        synchronized (piece) {
            for (int i = 0; i < 64; i++)
                pieceSorted[i] = piece[i];
        }
        // Counting stops at the first slot with type 0, so only that leading run is sorted and any
        // later slots keep index order.
        int nValid = 0;
        for (; nValid < 64 && pieceSorted[nValid].nType != 0; nValid++)
            ;
        qksort(pieceSorted, 0, nValid - 1);
    }

    /**
     * Three-way quicksort on y. Entries below the pivot collect in [ilo, ieq), entries equal to it
     * in [ieq, ulo), and entries above it beyond uhi; only the outer two ranges recurse, so runs
     * of equal y are not sorted again.
     */
    void qksort(Piece[] _array, int ilo, int ihi) {
        int ulo, uhi, ieq;
        float pivot;
        Piece tempEntry;
        if (ilo < ihi) {
            pivot = _array[(ilo + ihi) >> 1].y;
            for (ieq = ulo = ilo, uhi = ihi; ulo <= uhi;) {
                if (_array[uhi].y > pivot) // high partition
                {
                    uhi--;
                } else {
                    tempEntry = _array[ulo];
                    _array[ulo] = _array[uhi];
                    _array[uhi] = tempEntry;
                    if (_array[ulo].y < pivot) // small
                    {
                        tempEntry = _array[ieq];
                        _array[ieq] = _array[ulo];
                        _array[ulo] = tempEntry;
                        ieq++;
                    }
                    ulo++;
                }
            }
            qksort(_array, ilo, ieq - 1); // sort small partition
            qksort(_array, uhi + 1, ihi); // sort large partition
        }
    }

    /**
     * Moves halfway to dst on each call and snaps once within 1 unit. For example, 0 toward 10
     * gives 5, 7.5, 8.75 and then 10, because the next midpoint, 9.375, is within 1 of the target.
     */
    float _approach(float src, float dst) {
        float c = (src + dst) / 2;
        if (Math.abs(c - dst) > 1) {
            return c;
        } else {
            return dst;
        }
    }

    /**
     * Reused for every piece in each frame to receive the image anchor offset.
     */
    PointF offset = new PointF();

    void drawPieces(Graphics c) {
        SortByVertical();

        // Outlines of the last move's source and destination cells are drawn before any piece so
        // they stay underneath.
        drawTrail(c, -1);
        int i = 0;
        for (i = 0; i < 64; i++) {
            // pieceSorted is the y-sorted copy, so drawing order here is back to front.
            Piece p = pieceSorted[i];
            if (p == null || p.nType <= 0)
                continue;
            if (p.nState == State.UT_DEAD && p.tLife <= 0)
                continue;

            // Board coordinates become control coordinates by adding the control origin and the
            // 10/20 board margin.
            float ox = p.x + x + 10, oy = p.y + y + 20;
            float tx = ox, ty = oy; // 오프셋 적용 전 좌표

            Image img = state.getImage(p.nType);
            img.getPoint(0, offset);
            ox -= offset.x;
            oy -= offset.y;

            switch (p.nState) {
                // Both bouncing states fall through into the dead case, which does nothing for
                // them, and then into the normal drawing, so the bounce height is drawn and eased
                // like any other lift.
                case 0x02000000: // 앙파상으로 잡힐 수 있는 기물
                case 0x12000000: // 선택 기물이 잡을 수 있는 기물
                {
                    // 위아래로 튀는 효과
                    int fr = 500;
                    // rt runs from 0 to 499 over each 500 ms. 0.15 * (rt - rt²/500) is a parabola
                    // that is 0 at both ends and peaks at 18.75 when rt = 250.
                    float rt = System.currentTimeMillis() % fr;
                    p.z = Math.abs(0.15f * (rt - rt * rt / fr));
                    invalidate();
                }
                case State.UT_DEAD:
                    if (p.nState == State.UT_DEAD) {
                        if (p.tLife <= 0)
                            break; // 지난 턴의 생포
                        // tLife starts at 600 and falls by 30 per frame, so it equals 480 exactly
                        // on the fifth drawn frame, which plays the capture sound once; the fade
                        // lasts 20 frames.
                        if (p.tLife == FADEOUT_TIME - 120 && !bBatchMode)
                            mGameView.playEffect(R.raw.fx13);
                        c.setAlpha((p.tLife * 255 / FADEOUT_TIME));
                        p.tLife -= 30;
                        bPositionUpdated = false;
                        invalidate();
                    }
                case State.UT_NORMAL:
                case State.UT_SELECT:     // 선택된 기물
                    if (bDrawShadow)
                        drawShadow(c, img, ox, oy, p.z, 20);
                    else {
                        if (p.nState == State.UT_SELECT)
                            drawAura(c, img, ox, oy - p.z);
                        c.drawImage(img, ox, oy - p.z, 20);
                    }

                    // 목표 위치로 점진적으로 이동
                    if (p.x != p.nx || p.y != p.ny || p.z != p.nz) {
                        p.x = _approach(p.x, p.nx);
                        p.y = _approach(p.y, p.ny);
                        p.z = _approach(p.z, p.nz);
                        bPositionUpdated = false;
                        invalidate();
                    }
                    c.setAlpha(0xff);
                    break;
                case State.UT_CANGO: // 선택 기물이 갈 수 있는 위치
                    c.setAlpha(0x80);
                    c.drawImage(img, ox, oy, 20);
                    c.setAlpha(0xff);
                    break;
                // Marker slots with state 0x50000000 hit no case and are not drawn, but getHotItem
                // still accepts them as drop targets.
                case State.UT_CANTGO: // 금지된 이동
                    c.setColor(0xff0000);
                    c.drawLine(tx - 5, ty - 5, tx + 5, ty + 5);
                    c.drawLine(tx + 5, ty - 5, tx - 5, ty + 5);
                    break;
                default:
                    break;
            }

            // Labels are drawn at the cell position before the anchor offset, so they centre on
            // the square instead of on the image corner.
            if (p.info > 0)
                drawInfo(c, p, tx, ty);
        }
    }

    /**
     * Paints a blurred orange copy of the image's alpha mask, 2 px larger on every side, at the
     * piece's position; drawPieces calls it before drawing the piece itself.
     */
    public void drawAura(Graphics c, final Image img, float x, float y) {
        Bitmap simg = img.extractAlpha();
        final float w = img.width, h = img.height;

        c.setBlurDrawFilter(3);
        c.default_paint.setColor(0xffff942b);
        c.drawBitmap(simg, null, new RectF(x - 2, y - 2, x + w + 2, y + h + 2),
                c.default_paint);
        c.resetBlurFilter();
    }

    /**
     * Adjusts the position for the anchor first. It then draws a blurred, half-transparent black
     * silhouette skewed from the bottom edge, followed by the image raised by z and enlarged by
     * 0.15·z on each side. For example, at z = 5 the image rises 5 px, grows 0.75 px per side, and
     * the blur is 2.25.
     */
    public void drawShadow(final Graphics c, Image img, float x, float y, float z, int anchor) {
        final int oc = c.default_paint.getColor();
        final float w = img.width, h = img.height;
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= w;
        else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= (w / 2);
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= h;
        else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y -= (h / 2);

        c.setBlurDrawFilter(1 + 0.25f * z);
        c.default_paint.setARGB(128, 0, 0, 0);
        // The rectangle spans -h to 0 after translating to the bottom-left corner, so the skew
        // pivots on the piece's base and the shadow leans away from it.
        RectF nrc = new RectF(0, -h, w, 0);
        c.save();
        c.translate(x, y + h);
        c.skew(-0.21f, -0.15f);
        c.drawBitmap(img.extractAlpha(), null, nrc, c.default_paint);
        c.restore();

        y -= z;
        float f = -z * 0.15f;
        RectF rc = new RectF(x, y, x + w, y + h);
        // A negative inset grows the rectangle, making a lifted piece look closer.
        rc.inset(f, f);

        c.drawBitmap(img.bmp, null, rc, c.copy_paint);
        c.resetBlurFilter();
        c.default_paint.setColor(oc);
    }

    void drawInfo(Graphics c, Piece p, float x, float y) {
        // The pass-turn label disappears once the held piece has been dragged off the cell it was
        // picked up from.
        if (p.info == INFO_PASSTURN) {
            // 기물이 원래 자리에 있을 때만 표시
            int ix = state.getIX(p.x);
            int iy = state.getIY(p.y);
            if ((state.getIX(_ox) != ix) || (state.getIY(_oy) != iy))
                return;
        }
        c.setFontSize(8);
        c.setFontColor(0xff942b, Graphics.FNTBG_DECOSTYLE);
        c.drawString(GameView.getStringArray(R.array.CB_Info)[p.info - 1], x, y, 3);
        c.setFontSize(defkey.FONT_SIZE);
    }

    /** 선택된 기물을 놓을 수 없는 지점을 x로 표시 */
    void drawCanPlace(Graphics c) {
        if (_hIndex < 0)
            return;
        c.setColor(0xff0000);
        // The bounds are inclusive, so state.WIDTH and state.HEIGHT are treated as the last column
        // and row indices.
        for (int ix = 0; ix <= state.WIDTH; ix++) {
            for (int iy = 0; iy <= state.HEIGHT; iy++) {
                if (state.canPlace(_hIndex, ix, iy))
                    continue;
                float x = this.x + state.getRealX(ix) + 10, y = this.y + state.getRealY(iy) + 20;
                c.drawLine(x - 5, y - 5, x + 5, y + 5);
                c.drawLine(x + 5, y - 5, x - 5, y + 5);
            }
        }
    }

    /** 판과 각 문양을 그린다. */
    void drawBoard(Graphics c) {
        // Runs only on the frame after a redraw request; later frames reuse the background that
        // saveBackground stores here.
        if (bOnFirstDraw) {
            bOnFirstDraw = false;
            final int FNT_DISTANCE = 5;
            c.drawImage(imgBoard, x + 10, y + 20, 20);
            if (bChess) {
                c.setFontSize(8);
                c.setFontColor(0xffffff, Graphics.FNTBG_DECOSTYLE);
                for (int i = 0; i < 8; i++) {
                    int k = i;
                    // Reversed mode flips the labels so they match a board seen from the other
                    // side; for example, column 0 shows H instead of A.
                    if (state.bReverseMode)
                        k = 7 - k;
                    c.drawString(((char) ('A' + k)) + "", x + 10
                            + i * 36.0625f + 27, y + height
                            - FNT_DISTANCE, 3);
                    // Chess ranks are numbered from 8 at the top down to 1.
                    c.drawString(Integer.toString(7 - k + 1), x + 15, y + 20 +
                            21 + i * 36.0625f, 3);
                }
                c.setFontSize(defkey.FONT_SIZE);
            } else {
                c.setFontSize(8);
                c.setFontColor(0xffffff, Graphics.FNTBG_DECOSTYLE);
                int i;
                for (i = 0; i < 9; i++) {
                    int k = i;
                    if (state.bReverseMode)
                        k = 9 - 1 - k;
                    c.drawString(Integer.toString(k + 1), x + 10
                            + i * 33.25f + 16, y + height
                            - FNT_DISTANCE, 3);
                }
                for (i = 0; i < 10; i++) {
                    // Janggi rows are printed as (row + 1) % 10, so the tenth row reads 0; for
                    // example, i = 9 in normal mode prints 0.
                    c.drawString(Integer.toString((((state.bReverseMode) ? (9 - i)
                                    : i) + 1) % 10), x + 5, y + 20 + 15 + i
                                    * 27.94f, 3);
                }
                c.setFontSize(defkey.FONT_SIZE);
            }
            saveBackground(c);
        }
    }

    /** 선택한 피스의 지점을 사각형 형태를 보여준다. */
    void drawRectOnPos(Graphics c, final int pos, boolean bTrail) {
        // pos packs the column in the high nibble and the row in the low nibble; the rectangle is
        // one cell in size, centred on that cell.
        final float ox = x + 10 + state.getRealX(pos >> 4);
        final float oy = y + 20 + state.getRealY(pos & 0xf);

        final float ow = state.getCellWidth();
        final float oh = state.getCellHeight();

        c.setColor(0xff942b);
        // An outline marks the trail; the filled form serves as the cursor.
        if (bTrail)
            c.drawRoundRect(ox - ow / 2, oy - oh / 2, ow, oh);
        else
            c.fillRoundRect(ox - ow / 2, oy - oh / 2, ow, oh);
    }

    /**
     * 지정한 기물의 현재 위치를 채워진 사각형으로 표시한다.
     */
    void drawCursor(Graphics c, int nIndex) {
        if (nIndex >= 0) {
            // The low byte of a State.U entry is that piece's cell.
            final int pos = state.U[nIndex] & 0x00ff;
            drawRectOnPos(c, pos, false);
        }
    }

    /** 직전 이동의 출발지와 도착지를 사각형 테두리로 표시한다. */
    boolean drawTrail(Graphics c, int nHistoryPos) {
        // Returns 0 when there is no move, and Ai.NULL_MOVE for an entry with nothing to draw,
        // which makes it step back one more entry in the history.
        int oneMove = ctrlRecord.getPrevMove(nHistoryPos);
        // Zero ends the drawing. A null move recurses one entry further back, so the trail shows
        // the most recent move that has cells.
        if (oneMove == 0)
            return false;
        else if (oneMove == Ai.NULL_MOVE)
            return drawTrail(c, nHistoryPos - 1);
        else {
            drawRectOnPos(c, (oneMove >> 8) & 0xff, true);
            drawRectOnPos(c, oneMove & 0xff, true);
            return true;
        }
    }

    void drawCenterMsg(Graphics c, String str, int cx, int cy) {
        // Lines start at cy minus half the current box height, so the block is vertically centred
        // on the previous frame's measurement.
        int pos, s = 0, i = cy - sizeMsg.y / 2, dy = 0, w = 0;
        c.setFontSize(10);
        c.setFontColor(0xffffff, Graphics.FNTBG_DECOSTYLE);
        do {
            pos = str.indexOf('\n', s);
            if (pos == -1)
                pos = str.length();
            // Each line is drawn centred on cx, and the widest drawn width is kept for the cloud
            // size.
            w = (int) Math.max(w, c.drawString(str.substring(s, pos),
                    cx, i + dy, 17));
            dy += (c.FNT_HEIGHT + 3);
            s = pos + 1;
        } while (pos < str.length() - 1);
        c.setFontSize(defkey.FONT_SIZE);
        // The measured block size goes back into sizeMsg through MathExt.approach; OnPaint uses it
        // for the cloud on the next frame.
        sizeMsg.y = (int) MathExt.approach(sizeMsg.y, dy, 1, 1);
        sizeMsg.x = (int) MathExt.approach(sizeMsg.x, w, 1, 1);
    }

    Point sizeMsg = new Point();

    /* 기물을 초기에 선택했을 때의 처리 */
    void OnSelect(int nIndex) {
        // Clears any previous selection and its markers first. Edit mode skips move generation,
        // because pieces there may be placed freely.
        OnDeselect();
        if (nMode != MODE_EDIT)
            findMove(nIndex);
        piece[nIndex].nState = State.UT_SELECT;
        mGameView.playEffect(R.raw.fx11);
        invalidate();
    }

    /* 기물을 선택 해제했을 때의 처리 */
    void OnDeselect() {
        // Captured pieces keep their dead state so their fade continues. Every other piece returns
        // to normal with its lift target at 0, and all marker slots are emptied. The release sound
        // plays only if something was held.
        for (int i = 0; i < 64; i++) {
            piece[i].info = 0;
            if (piece[i].nState != State.UT_DEAD) {
                piece[i].nState = State.UT_NORMAL;
                piece[i].nz = 0;
            }
            if (i >= 32)
                piece[i].nType = 0;
        }
        if (_hIndex >= 0)
            mGameView.playEffect(R.raw.fx12);
        invalidate();
        _hIndex = -1;
    }

    /** 최종 이동 가능한 포지션 획득 */
    void findMove(int nIndex) {
        // Builds marker slots from the Ai's raw move list, then uses the list filtered by king
        // safety to mark the moves that are illegal. ai.errorMask is reset before the move list is
        // requested.
        Piece org = piece[nIndex];
        ai.errorMask = -1;
        ai.findMoveList(nIndex, true);
        int i;
        // 피스 초기화
        for (i = 0; i < 64; i++) {
            piece[i].info = 0;
            if (piece[i].nState != State.UT_DEAD)
                piece[i].nState = State.UT_NORMAL;
            if (i >= 32)
                piece[i].nType = 0;
        }

        // In janggi, a selected piece of kind 0x100 gets the pass-turn label.
        if (!bChess && ((org.nType & 0x700) == 0x100))
            org.info = INFO_PASSTURN;

        int nInsertIndex = 32;

        for (i = 0; i < ai.nCount; i++) {
            // Each move has its source in bits 8-15 and its destination in bits 0-7, with the
            // column in the high nibble and the row in the low nibble of each byte.
            final int ix = (ai.move[i] >> 4) & 0xf, iy = ai.move[i] & 0xf;
            final int pos = (ai.move[i] & 0xff);
            int ti = state._getIndex(pos);
            // A live piece standing on the destination is marked as capturable, which makes it
            // bounce.
            if (ti >= 0 && piece[ti].nState != State.UT_DEAD)
                piece[ti].nState = 0x12000000;

            if (bChess) {
                if ((org.nType & 0x700) == 0x600) // 앙파상
                {
                    int srcpos = (ai.move[i] >> 8) & 0xff;
                    // A kind-0x600 piece moving diagonally onto an empty cell checks the piece
                    // beside it. vexpos takes the destination column and the source row; for
                    // example, source 0x43 and destination 0x54 give 0x53.
                    if ((srcpos & 0xf0) != (pos & 0xf0)) // 대각 이동
                        if (state._getIndex(pos) < 0) // 도착 지점이 비어 있음
                        {
                            int vexpos = (srcpos & 0x0f) | (pos & 0xf0);
                            ti = state._getIndex(vexpos);
                            if (ti >= 0
                                    && (piece[ti].nType & 0x700) == 0x600) {
                                piece[ti].nState = 0x02000000;
                                piece[nInsertIndex].info = INFO_ENPASSANT;
                            }
                        }
                }
                // A kind-0x100 piece moving more than one column is labelled as castling; for
                // example, from column 4 to column 6 is a difference of 2.
                if (((org.nType & 0x700) == 0x100)
                        && (Math.abs(((ai.move[i] >> 12) & 0xf) - ix) > 1)) // 캐슬링
                    piece[nInsertIndex].info = INFO_CASTLING;
            }

            piece[nInsertIndex].nType = org.nType;
            piece[nInsertIndex].x = state.getRealX(ix);
            piece[nInsertIndex].y = state.getRealY(iy);
            piece[nInsertIndex].z = 0;
            // tLife holds the move code here so the filtered list can be matched against each
            // marker below.
            piece[nInsertIndex].tLife = ai.move[i];
            piece[nInsertIndex].nState = State.UT_CANGO;
            if (ai.isStalematingMove(ai.move[i]))
                piece[nInsertIndex].info = (bChess) ? INFO_STALEMATE
                        : INFO_BANMOVE;
            nInsertIndex++;
        }

        // Slots from 16 upward belong to the true side. ai.nDepth is reset before the safety
        // checks.
        boolean MySide = (nIndex >= 16);
        // 킹이 위험에 처한지 체크
        ai.nDepth = 0;
        // When the king is safe the list is only ranked by heuristic; otherwise saveKing keeps
        // just the moves that get the king out of danger.
        if (ai.isKingSafe(MySide))
            ai.nCount = ai.heuristic(MySide, ai.move, ai.nCount, 0);
        else
            ai.nCount = ai.saveKing(MySide, ai.move, ai.nCount, true);
        // 걸러진 목록에 없는 이동은 금지로 표시하고,
        // 기물이 있는 칸으로의 이동은 따로 표시
        for (int j = 32; j < nInsertIndex; j++) {
            boolean bFound = false;
            for (i = 0; i < ai.nCount; i++) {
                // Markers are compared with the low 16 bits of each filtered move, which are
                // source and destination.
                if ((ai.move[i] & 0xffff) == piece[j].tLife) {
                    bFound = true;
                    break;
                }
            }
            int pos = piece[j].tLife & 0xff;
            int ti = state._getIndex(pos);
            if (!bFound) {
                piece[j].nState = State.UT_CANTGO;
                // A slightly smaller y sorts the forbidden marker before anything else in its row,
                // so its X is drawn first.
                piece[j].y -= 0.010f; // 맨 위로 정렬
            } else if (ti >= 0 && piece[ti].nState != State.UT_DEAD)
                piece[j].nState = 0x50000000;
        }
    }

    /**
     * Drag state: _ox/_oy is where the held piece started, _oz is its lift to restore on cancel (0
     * means a release deselects it), and _hx/_hy is the finger's offset from the piece. _hIndex is
     * the held slot, or -1.
     */
    float _ox, _oy, _oz;
    float _hx, _hy;
    int _hIndex = -1;
    boolean bDragged = false;

    /**
     * Hit-tests by cell, taking the cell under the point and accepting any piece whose drawn
     * position lies inside that cell's rectangle. Scanning from slot 63 down means markers win
     * over the pieces they cover.
     */
    synchronized int getHotItem(int px, int py, final boolean bAutoMove) {
        final int ix = state.getIX(px);
        final int iy = state.getIY(py);
        final float cx = state.getRealX(ix);
        final float cy = state.getRealY(iy);

        RectF rcHit = new RectF(cx - state.getCellWidth() / 2, cy
                - state.getCellHeight() / 2, state.getCellWidth() / 2 + cx,
                state.getCellHeight() / 2 + cy);

        for (int i = 63; i >= 0; i--) {
            Piece p = piece[i];
            // Side locks apply only to normal-mode touches on real pieces, and a piece marked
            // capturable stays hittable so the other side can take it.
            if (nMode != MODE_EDIT && !bAutoMove && i < 32) {
                if (p.nState != 0x12000000) {
                    if ((!bWhiteMove) && (i >= 16))
                        continue;
                    if ((!bBlackMove) && (i < 16))
                        continue;
                }
            }
            if ((p == null) || (p.nType <= 0))
                continue;
            if ((p.nState == State.UT_DEAD)
                    || (p.nState == State.UT_CANTGO))
                continue;

            float dx = px - p.x, dy = py - p.y;
            if (rcHit.contains(p.x, p.y)) {
                switch (p.nState) {
                    // A fresh selection lifts the piece and records _oz = 5, so releasing it in
                    // place keeps it selected.
                    case State.UT_NORMAL:
                        OnSelect(i);
                        _oz = p.nz = 5;
                        break;
                    case State.UT_SELECT:
                        // Touching the piece that is already selected records _oz = 0, so
                        // releasing it in place deselects it.
                        _oz = 0;
                        p.nz = 5;
                        break;
                    case State.UT_CANGO:
                    case 0x12000000:
                    case 0x50000000:
                        // Touching a destination moves the selected piece there at once; returning
                        // -1 means nothing is held afterwards.
                        findSuitablePlace(i);
                        return -1;
                }
                _hx = dx;
                _hy = dy;
                _ox = p.x;
                _oy = p.y;
                return i;
            }
        }

        OnDeselect();
        return -1;
    }

    /**
     * Drops the held piece on the cell under its drawn position. It returns false to cancel,
     * leaving pointerReleased to send the piece back.
     */
    boolean findSuitablePlace(int i) {
        final Piece p = piece[i];
        final int ix = state.getIX(p.x), iy = state.getIY(p.y);

        // A tap that never left the origin cell is not a move, and _oz keeps the value getHotItem
        // chose.
        if (!bDragged && (state.getIX(_ox) == ix) && (state.getIY(_oy) == iy))
            return false;

        // From here on a failed drop restores lift 5, so the piece returns to its origin still
        // selected.
        _oz = 5;
        if ((ix < 0) || (ix > state.WIDTH) || (iy < 0) || (iy > state.HEIGHT))
            return false;

        if (nMode == MODE_EDIT) {
            mGameView.registerDragImage(null);
            if (!state.canPlace(_hIndex, ix, iy))
                return false;

            // Edit mode writes the new cell straight into State and revives the slot, which also
            // covers pieces dragged in from the captured tray.
            state.updateMove(i, ((ix << 4) | iy), true);
            state.revive(i);
            state.updateInfo();
            UpdatePosition(false);
            eventHandler.OnUpdatePlayerInfo();
        } else {
            ai.typePromote = 0;
            ai.bLastMovedPawnUpgrade = false;
            // The Ai validates and applies the move to the given cell, and -1 rejects it.
            fLastMove = ai.doMove(ix, iy);
            if (fLastMove == -1)
                return false;

            state.updateInfo();
            UpdatePosition(false);
            // A promotion goes to OnPawnUpgrade instead of OnMoveDone.
            if (ai.bLastMovedPawnUpgrade)
                eventHandler.OnPawnUpgrade();
            else
                eventHandler.OnMoveDone();
        }
        // 선택 기물의 목표 위치를 놓은 칸으로 맞춘다.
        p.nx = state.getRealX(ix);
        p.ny = state.getRealY(iy);
        p.nz = 0;
        OnDeselect();
        return true;
    }

    /**
     * 해당 종류의 기물을 판에 추가할 수 있는지(잡힌 기물이 남아 있는지) 확인
     */
    public boolean canAdd(int nType) {
        // Kind 0x100 can never be added. Otherwise a captured piece of the same type must exist;
        // in chess, any non-0x600 kind may also use a captured 0x600 piece of the same 0x800 side
        // bit. For example, 0xB00 falls back to 0xE00.
        if ((nType & 0x700) == 0x100) return false;
        for (int i = 0; i < 32; i++) {
            if (piece[i].nType == nType) {
                if (piece[i].nState == State.UT_DEAD)
                    return true;
            }
        }

        if (bChess) {
            if ((nType & 0x700) != 0x600) {
                return canAdd(0x600 | (nType & 0x800));
            }
        }
        return false;
    }

    /** 드래그앤드롭 처리 시작시 호출 */
    public boolean importDrag(float scx, float scy, int nType) {
        // Takes the first captured slot of that type and holds it as if it were being dragged. Its
        // origin is recorded in control coordinates and the grab offset is zero.
        if ((nType & 0x700) == 0x100) return false;
        for (int i = 0; i < 32; i++) {
            if (piece[i].nType == nType) {
                if (piece[i].nState == State.UT_DEAD) {
                    bDragged = true;
                    _hIndex = i;
                    _ox = getWindowX(scx);
                    _oy = getWindowY(scy);
                    _hx = 0;
                    _hy = 0;
                    GameView.setDraggingAnchor(this);
                    eventHandler.OnUpdatePlayerInfo();
                    mGameView.registerDragImage(state.getImage(nType));
                    mGameView.ZoomEnable(true);
                    mGameView.playEffect(R.raw.fx11);
                    return true;
                }
            }
        }
        // 해당 기물이 없으면 잡힌 폰을 가져와 그 종류로 바꾼다.
        if ((bChess) && ((nType & 0x700) != 0x600)) {
            // The fallback retypes the captured piece in both the slot and its State.U entry,
            // changing only bits 8-15; pointerReleased undoes this with resetType if the drop is
            // cancelled.
            if (importDrag(scx, scy, 0x600 | (nType & 0x800))) {
                piece[_hIndex].nType = nType;
                state.U[_hIndex] = (state.U[_hIndex] & 0xffff00ff) | nType;
                mGameView.registerDragImage(state.getImage(nType));
                return true;
            }
        }
        return false;
    }

    /**
     * 지정지점이 보드상에 존재하는지 체크. 상대좌표 0,0
     */
    public boolean inRect(float px, float py) {
        // Coordinates are relative to the control, and the board area begins after the 10 px left
        // and 20 px top margins.
        return (px >= 10.f && px < width &&
                py >= 20.f && py < height);
    }

    protected synchronized boolean pointerPressed(int px, int py) {
        // In paused and draw modes a tap on the board only brings the message back for 1000 and
        // consumes the event.
        if (inRect(px, py) && nMode >= MODE_PAUSED) {
            fMsgAlpha = 0xff;
            tMsgAlive = 1000;
            invalidate();
            return true;
        }
        if (!GameView.IsDragging(this)) {
            // The margins are subtracted to convert control coordinates into board coordinates.
            _hIndex = getHotItem(px - 10, py - 20, false);
            bDragged = false;
            if (_hIndex >= 0) {
                GameView.setDraggingAnchor(this);
                mGameView.ZoomEnable(true);
                invalidate();
            } else
                return false;
        } else {
            _hIndex = -1;
            return false;
        }
        return true;
    }

    protected synchronized boolean pointerDragged(int px, int py) {
        if (GameView.IsDragging(this)) {
            if (_hIndex >= 0) {
                synchronized (piece) {
                    // The piece follows the finger while it stays on the board, and also when it
                    // started off the board, as an imported captured piece does. Setting x and nx
                    // together skips the easing, so it tracks without lag.
                    if (inRect(px, py) || !inRect(_ox + 10, _oy + 20)) {
                        piece[_hIndex].nx = piece[_hIndex].x = px - 10 - _hx;
                        piece[_hIndex].ny = piece[_hIndex].y = py - 20 - _hy;
                        bDragged = isActualDragging();
                    } else {
                        if (nMode == MODE_EDIT) {
                            // Slots 15 and 31 cannot be removed in edit mode; dragging any other
                            // piece off the board kills it and resets its type.
                            if (_hIndex == 15 || _hIndex == 31) {
                                GameView.showBriefMsg("왕은 꼭 있어야 합니다.");
                            } else {
                                state.resetType(_hIndex);
                                piece[_hIndex].nType = state.U[_hIndex] & 0x0000ff00;
                                piece[_hIndex].nState = State.UT_DEAD;
                                state.U[_hIndex] = (state.U[_hIndex] & 0x00ffffff) | State.UT_DEAD;
                                state.updateInfo();
                                eventHandler.OnUpdatePlayerInfo();
                                mGameView.playEffect(R.raw.fx13);
                            }
                            piece[_hIndex].nx = _ox;
                            piece[_hIndex].ny = _oy;
                            // drop 캔슬
                            _hIndex = -1;
                            OnDeselect();
                        } else {
                            // In normal play, leaving the board sends the piece back to its
                            // origin, and _oz = 0 makes the release deselect it.
                            piece[_hIndex].nx = _ox;
                            piece[_hIndex].ny = _oy;
                            _oz = 0;
                        }
                    }
                }
            }
            invalidate();
        } else
            return false;

        return true;
    }

    protected synchronized boolean pointerReleased(int px, int py) {
        if (GameView.IsDragging(this)) {
            // The drag anchor is cleared first, so the release ends the drag even if the drop
            // fails.
            GameView.setDraggingAnchor(null);
            if (_hIndex >= 0) {
                synchronized (piece) {
                    boolean bCancelMove = true;
                    if (inRect(px, py)) {
                        piece[_hIndex].nx = piece[_hIndex].x = px - 10 - _hx;
                        piece[_hIndex].ny = piece[_hIndex].y = py - 20 - _hy;
                        // A drop inside the board tries the cell under the piece, and a failed
                        // drop falls through to the cancel path.
                        bCancelMove = !findSuitablePlace(_hIndex);
                    }
                    if (bCancelMove) {
                        piece[_hIndex].nx = _ox;
                        piece[_hIndex].ny = _oy;
                        // A cancelled import is still dead, so resetType undoes any pawn retyping
                        // done by importDrag.
                        if (piece[_hIndex].nState == State.UT_DEAD) {
                            state.resetType(_hIndex);
                            piece[_hIndex].nType = state.U[_hIndex] & 0x0000ff00;
                            eventHandler.OnUpdatePlayerInfo();
                        }
                        piece[_hIndex].nz = _oz;

                        // 이미 선택돼 있던 기물을 제자리에 놓으면 선택 해제
                        if (_oz == 0) {
                            // In janggi, putting the king-kind piece back without moving also
                            // notifies OnCancelKingMove.
                            if (!isEdit() && !bChess && ((piece[_hIndex].nType & 0x700) == 0x100))
                                eventHandler.OnCancelKingMove();
                            OnDeselect();
                        }
                        mGameView.registerDragImage(null);
                    }
                }
            }

            invalidate();
        } else
            return false;

        return true;
    }
}
