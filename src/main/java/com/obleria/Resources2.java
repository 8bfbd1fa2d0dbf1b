/*
 * Groups int constants into nested holder classes, one per kind of value, so that other code can
 * name a number instead of writing it out. Every int field is public static final and set from a
 * literal, so each is a compile-time constant that the Java compiler copies into the classes that
 * read it; changing a value here has no effect on those classes until they are recompiled as well.
 * Within each counted class the values rise by one in declaration order from the class's first
 * value, and the first values of neighbouring classes lie 65536 or more apart, so no two classes
 * share a value. Styleable is the exception: its int is an index and its array holds a single hex
 * literal. No methods are declared, and the only thing that can change at run time is that array's
 * element.
 */
package com.obleria;

/**
 * Resources2 is final and holds only static nested classes, so nothing can extend it, and an
 * instance made with its implicit public constructor has no fields of its own. Callers reach each
 * value through both class names, for example Resources2.Id.a, and the nested class chosen decides
 * which number they get, because the same short field names repeat across classes.
 */
public final class Resources2 {

    /**
     * Bool holds two values one apart, 2131427328 and 2131427329. Its first value is 131072 above
     * Style.a, twice the 65536 step between the other neighbouring classes, so values from
     * 2131361792 up to 2131427327 match no field of Resources2.
     */
    public static final class Bool {
        /**
         * Bool.a and Bool.b are plain ints, so passing one where the other is meant compiles
         * without complaint and only yields a number one higher or lower.
         */
        public static final int a = 2131427328;
        /**
         * Because both Bool values are constant expressions, they are legal as case labels, and a
         * switch that lists both compiles only while they stay distinct.
         */
        public static final int b = 2131427329;
    }

    /**
     * Styleable differs from the other nested classes. Its int is a position within its own array
     * rather than a member of a counted run. Its array is the only field that is not a
     * compile-time constant, so code that reads GalleryItem loads the array from this class at run
     * time instead of copying the value into itself.
     */
    public static final class Styleable {
        /**
         * This is the position of an attribute inside the array GalleryItem, so it must stay below
         * GalleryItem.length, which is 1 here. A TypedArray obtained with GalleryItem keeps its
         * order, so the same index reads that attribute's value from it. Reordering GalleryItem
         * without updating this index would make it read a different attribute.
         */
        public static final int b = 0x0;
        /**
         * The bracket placement after the name declares the same int[] type as int[] GalleryItem.
         * final fixes only the reference: the single element can still be assigned by any code,
         * and every reader shares that one array. The element is written in hex and is smaller
         * than every id in the other nested classes, so it matches none of their fields.
         */
        public static final int GalleryItem[] = { 0x101004c };
    }

    /**
     * Style holds two values, 2131296256 and 2131296257, starting exactly 65536 above Id.a.
     * Keeping that gap means Id could grow to 65536 consecutive values before its next value
     * equalled Style.a.
     */
    public static final class Style {
        /**
         * Style.a and Style.b differ by one, so a caller that computes one from the other by
         * adding or subtracting relies on their declaration order. They still hold their literal
         * values if fields are reordered.
         */
        public static final int a = 2131296256;
        public static final int b = 2131296257;
    }

    /**
     * Id holds one of the two long runs here: 406 values from 2131230720 at a to 2131231125 at gP,
     * one apart in declaration order. Names go a to z, A to Z, then two-letter names whose second
     * letter runs a to z and A to Z, but each number is set by a literal, not by its name.
     * Inserting a field in the middle therefore renumbers nothing below it, and reusing an
     * existing value would make two names equal.
     */
    public static final class Id {
        /**
         * Id.a is the base of the block. Each later Id value equals 2131230720 plus the field's
         * position counted from zero; for example Id.aa, at position 52, gives 2131230772.
         */
        public static final int a = 2131230720;
        public static final int b = 2131230721;
        public static final int c = 2131230722;
        public static final int d = 2131230723;
        public static final int e = 2131230724;
        public static final int f = 2131230725;
        public static final int g = 2131230726;
        public static final int h = 2131230727;
        public static final int i = 2131230728;
        public static final int j = 2131230729;
        public static final int k = 2131230730;
        public static final int l = 2131230731;
        public static final int m = 2131230732;
        public static final int n = 2131230733;
        public static final int o = 2131230734;
        public static final int p = 2131230735;
        public static final int q = 2131230736;
        public static final int r = 2131230737;
        public static final int s = 2131230738;
        public static final int t = 2131230739;
        public static final int u = 2131230740;
        public static final int v = 2131230741;
        public static final int w = 2131230742;
        public static final int x = 2131230743;
        public static final int y = 2131230744;
        public static final int z = 2131230745;
        /**
         * A follows z with 2131230746, position 26. The capital letters continue the same count
         * rather than starting a new one, so Id.A minus Id.a is 26.
         */
        public static final int A = 2131230746;
        public static final int B = 2131230747;
        public static final int C = 2131230748;
        public static final int D = 2131230749;
        public static final int E = 2131230750;
        public static final int F = 2131230751;
        public static final int G = 2131230752;
        public static final int H = 2131230753;
        public static final int I = 2131230754;
        public static final int J = 2131230755;
        public static final int K = 2131230756;
        public static final int L = 2131230757;
        public static final int M = 2131230758;
        public static final int N = 2131230759;
        public static final int O = 2131230760;
        public static final int P = 2131230761;
        public static final int Q = 2131230762;
        public static final int R = 2131230763;
        public static final int S = 2131230764;
        public static final int T = 2131230765;
        public static final int U = 2131230766;
        public static final int V = 2131230767;
        public static final int W = 2131230768;
        public static final int X = 2131230769;
        public static final int Y = 2131230770;
        public static final int Z = 2131230771;
        /**
         * aa follows Z (2131230771) with 2131230772, so the switch from one-letter to two-letter
         * names skips no value. Every two-letter prefix then covers 52 names before the next
         * prefix begins.
         */
        public static final int aa = 2131230772;
        public static final int ab = 2131230773;
        public static final int ac = 2131230774;
        public static final int ad = 2131230775;
        public static final int ae = 2131230776;
        public static final int af = 2131230777;
        public static final int ag = 2131230778;
        public static final int ah = 2131230779;
        public static final int ai = 2131230780;
        public static final int aj = 2131230781;
        public static final int ak = 2131230782;
        public static final int al = 2131230783;
        public static final int am = 2131230784;
        public static final int an = 2131230785;
        public static final int ao = 2131230786;
        public static final int ap = 2131230787;
        public static final int aq = 2131230788;
        public static final int ar = 2131230789;
        public static final int as = 2131230790;
        public static final int at = 2131230791;
        public static final int au = 2131230792;
        public static final int av = 2131230793;
        public static final int aw = 2131230794;
        public static final int ax = 2131230795;
        public static final int ay = 2131230796;
        public static final int az = 2131230797;
        public static final int aA = 2131230798;
        public static final int aB = 2131230799;
        public static final int aC = 2131230800;
        public static final int aD = 2131230801;
        public static final int aE = 2131230802;
        public static final int aF = 2131230803;
        public static final int aG = 2131230804;
        public static final int aH = 2131230805;
        public static final int aI = 2131230806;
        public static final int aJ = 2131230807;
        public static final int aK = 2131230808;
        public static final int aL = 2131230809;
        public static final int aM = 2131230810;
        public static final int aN = 2131230811;
        public static final int aO = 2131230812;
        public static final int aP = 2131230813;
        public static final int aQ = 2131230814;
        public static final int aR = 2131230815;
        public static final int aS = 2131230816;
        public static final int aT = 2131230817;
        public static final int aU = 2131230818;
        public static final int aV = 2131230819;
        public static final int aW = 2131230820;
        public static final int aX = 2131230821;
        public static final int aY = 2131230822;
        public static final int aZ = 2131230823;
        /**
         * ba sits at position 104, 2131230824, which is 52 for the one-letter names plus 52 for
         * the aa to aZ names. Each later first letter moves the start of its group on by another
         * 52.
         */
        public static final int ba = 2131230824;
        public static final int bb = 2131230825;
        public static final int bc = 2131230826;
        public static final int bd = 2131230827;
        public static final int be = 2131230828;
        public static final int bf = 2131230829;
        public static final int bg = 2131230830;
        public static final int bh = 2131230831;
        public static final int bi = 2131230832;
        public static final int bj = 2131230833;
        public static final int bk = 2131230834;
        public static final int bl = 2131230835;
        public static final int bm = 2131230836;
        public static final int bn = 2131230837;
        public static final int bo = 2131230838;
        public static final int bp = 2131230839;
        public static final int bq = 2131230840;
        public static final int br = 2131230841;
        public static final int bs = 2131230842;
        public static final int bt = 2131230843;
        public static final int bu = 2131230844;
        public static final int bv = 2131230845;
        public static final int bw = 2131230846;
        public static final int bx = 2131230847;
        public static final int by = 2131230848;
        public static final int bz = 2131230849;
        public static final int bA = 2131230850;
        public static final int bB = 2131230851;
        public static final int bC = 2131230852;
        public static final int bD = 2131230853;
        public static final int bE = 2131230854;
        public static final int bF = 2131230855;
        public static final int bG = 2131230856;
        public static final int bH = 2131230857;
        public static final int bI = 2131230858;
        public static final int bJ = 2131230859;
        public static final int bK = 2131230860;
        public static final int bL = 2131230861;
        public static final int bM = 2131230862;
        public static final int bN = 2131230863;
        public static final int bO = 2131230864;
        public static final int bP = 2131230865;
        public static final int bQ = 2131230866;
        public static final int bR = 2131230867;
        public static final int bS = 2131230868;
        public static final int bT = 2131230869;
        public static final int bU = 2131230870;
        public static final int bV = 2131230871;
        public static final int bW = 2131230872;
        public static final int bX = 2131230873;
        public static final int bY = 2131230874;
        public static final int bZ = 2131230875;
        public static final int ca = 2131230876;
        public static final int cb = 2131230877;
        public static final int cc = 2131230878;
        public static final int cd = 2131230879;
        public static final int ce = 2131230880;
        public static final int cf = 2131230881;
        public static final int cg = 2131230882;
        public static final int ch = 2131230883;
        public static final int ci = 2131230884;
        public static final int cj = 2131230885;
        public static final int ck = 2131230886;
        public static final int cl = 2131230887;
        public static final int cm = 2131230888;
        public static final int cn = 2131230889;
        public static final int co = 2131230890;
        public static final int cp = 2131230891;
        public static final int cq = 2131230892;
        public static final int cr = 2131230893;
        public static final int cs = 2131230894;
        public static final int ct = 2131230895;
        public static final int cu = 2131230896;
        public static final int cv = 2131230897;
        public static final int cw = 2131230898;
        public static final int cx = 2131230899;
        public static final int cy = 2131230900;
        public static final int cz = 2131230901;
        public static final int cA = 2131230902;
        public static final int cB = 2131230903;
        public static final int cC = 2131230904;
        public static final int cD = 2131230905;
        public static final int cE = 2131230906;
        public static final int cF = 2131230907;
        public static final int cG = 2131230908;
        public static final int cH = 2131230909;
        public static final int cI = 2131230910;
        public static final int cJ = 2131230911;
        public static final int cK = 2131230912;
        public static final int cL = 2131230913;
        public static final int cM = 2131230914;
        public static final int cN = 2131230915;
        public static final int cO = 2131230916;
        public static final int cP = 2131230917;
        public static final int cQ = 2131230918;
        public static final int cR = 2131230919;
        public static final int cS = 2131230920;
        public static final int cT = 2131230921;
        public static final int cU = 2131230922;
        public static final int cV = 2131230923;
        public static final int cW = 2131230924;
        public static final int cX = 2131230925;
        public static final int cY = 2131230926;
        public static final int cZ = 2131230927;
        public static final int da = 2131230928;
        public static final int db = 2131230929;
        public static final int dc = 2131230930;
        public static final int dd = 2131230931;
        public static final int de = 2131230932;
        public static final int df = 2131230933;
        public static final int dg = 2131230934;
        public static final int dh = 2131230935;
        public static final int di = 2131230936;
        public static final int dj = 2131230937;
        public static final int dk = 2131230938;
        public static final int dl = 2131230939;
        public static final int dm = 2131230940;
        public static final int dn = 2131230941;
        /**
         * do is a reserved word in Java, so this field carries a trailing underscore, and renaming
         * it to plain do would not compile. It still takes position 222 in the count, giving
         * 2131230942, one above dn.
         */
        public static final int do_ = 2131230942;
        public static final int dp = 2131230943;
        public static final int dq = 2131230944;
        public static final int dr = 2131230945;
        public static final int ds = 2131230946;
        public static final int dt = 2131230947;
        public static final int du = 2131230948;
        public static final int dv = 2131230949;
        public static final int dw = 2131230950;
        public static final int dx = 2131230951;
        public static final int dy = 2131230952;
        public static final int dz = 2131230953;
        public static final int dA = 2131230954;
        public static final int dB = 2131230955;
        public static final int dC = 2131230956;
        public static final int dD = 2131230957;
        public static final int dE = 2131230958;
        public static final int dF = 2131230959;
        public static final int dG = 2131230960;
        public static final int dH = 2131230961;
        public static final int dI = 2131230962;
        public static final int dJ = 2131230963;
        public static final int dK = 2131230964;
        public static final int dL = 2131230965;
        public static final int dM = 2131230966;
        public static final int dN = 2131230967;
        public static final int dO = 2131230968;
        public static final int dP = 2131230969;
        public static final int dQ = 2131230970;
        public static final int dR = 2131230971;
        public static final int dS = 2131230972;
        public static final int dT = 2131230973;
        public static final int dU = 2131230974;
        public static final int dV = 2131230975;
        public static final int dW = 2131230976;
        public static final int dX = 2131230977;
        public static final int dY = 2131230978;
        public static final int dZ = 2131230979;
        public static final int ea = 2131230980;
        public static final int eb = 2131230981;
        public static final int ec = 2131230982;
        public static final int ed = 2131230983;
        public static final int ee = 2131230984;
        public static final int ef = 2131230985;
        public static final int eg = 2131230986;
        public static final int eh = 2131230987;
        public static final int ei = 2131230988;
        public static final int ej = 2131230989;
        public static final int ek = 2131230990;
        public static final int el = 2131230991;
        public static final int em = 2131230992;
        public static final int en = 2131230993;
        public static final int eo = 2131230994;
        public static final int ep = 2131230995;
        public static final int eq = 2131230996;
        public static final int er = 2131230997;
        public static final int es = 2131230998;
        public static final int et = 2131230999;
        public static final int eu = 2131231000;
        public static final int ev = 2131231001;
        public static final int ew = 2131231002;
        public static final int ex = 2131231003;
        public static final int ey = 2131231004;
        public static final int ez = 2131231005;
        public static final int eA = 2131231006;
        public static final int eB = 2131231007;
        public static final int eC = 2131231008;
        public static final int eD = 2131231009;
        public static final int eE = 2131231010;
        public static final int eF = 2131231011;
        public static final int eG = 2131231012;
        public static final int eH = 2131231013;
        public static final int eI = 2131231014;
        public static final int eJ = 2131231015;
        public static final int eK = 2131231016;
        public static final int eL = 2131231017;
        public static final int eM = 2131231018;
        public static final int eN = 2131231019;
        public static final int eO = 2131231020;
        public static final int eP = 2131231021;
        public static final int eQ = 2131231022;
        public static final int eR = 2131231023;
        public static final int eS = 2131231024;
        public static final int eT = 2131231025;
        public static final int eU = 2131231026;
        public static final int eV = 2131231027;
        public static final int eW = 2131231028;
        public static final int eX = 2131231029;
        public static final int eY = 2131231030;
        public static final int eZ = 2131231031;
        public static final int fa = 2131231032;
        public static final int fb = 2131231033;
        public static final int fc = 2131231034;
        public static final int fd = 2131231035;
        public static final int fe = 2131231036;
        public static final int ff = 2131231037;
        public static final int fg = 2131231038;
        public static final int fh = 2131231039;
        public static final int fi = 2131231040;
        public static final int fj = 2131231041;
        public static final int fk = 2131231042;
        public static final int fl = 2131231043;
        public static final int fm = 2131231044;
        public static final int fn = 2131231045;
        public static final int fo = 2131231046;
        public static final int fp = 2131231047;
        public static final int fq = 2131231048;
        public static final int fr = 2131231049;
        public static final int fs = 2131231050;
        public static final int ft = 2131231051;
        public static final int fu = 2131231052;
        public static final int fv = 2131231053;
        public static final int fw = 2131231054;
        public static final int fx = 2131231055;
        public static final int fy = 2131231056;
        public static final int fz = 2131231057;
        public static final int fA = 2131231058;
        public static final int fB = 2131231059;
        public static final int fC = 2131231060;
        public static final int fD = 2131231061;
        public static final int fE = 2131231062;
        public static final int fF = 2131231063;
        public static final int fG = 2131231064;
        public static final int fH = 2131231065;
        public static final int fI = 2131231066;
        public static final int fJ = 2131231067;
        public static final int fK = 2131231068;
        public static final int fL = 2131231069;
        public static final int fM = 2131231070;
        public static final int fN = 2131231071;
        public static final int fO = 2131231072;
        public static final int fP = 2131231073;
        public static final int fQ = 2131231074;
        public static final int fR = 2131231075;
        public static final int fS = 2131231076;
        public static final int fT = 2131231077;
        public static final int fU = 2131231078;
        public static final int fV = 2131231079;
        public static final int fW = 2131231080;
        public static final int fX = 2131231081;
        public static final int fY = 2131231082;
        public static final int fZ = 2131231083;
        public static final int ga = 2131231084;
        public static final int gb = 2131231085;
        public static final int gc = 2131231086;
        public static final int gd = 2131231087;
        public static final int ge = 2131231088;
        public static final int gf = 2131231089;
        public static final int gg = 2131231090;
        public static final int gh = 2131231091;
        public static final int gi = 2131231092;
        public static final int gj = 2131231093;
        public static final int gk = 2131231094;
        public static final int gl = 2131231095;
        public static final int gm = 2131231096;
        public static final int gn = 2131231097;
        public static final int go = 2131231098;
        public static final int gp = 2131231099;
        public static final int gq = 2131231100;
        public static final int gr = 2131231101;
        public static final int gs = 2131231102;
        public static final int gt = 2131231103;
        public static final int gu = 2131231104;
        public static final int gv = 2131231105;
        public static final int gw = 2131231106;
        public static final int gx = 2131231107;
        public static final int gy = 2131231108;
        public static final int gz = 2131231109;
        public static final int gA = 2131231110;
        public static final int gB = 2131231111;
        public static final int gC = 2131231112;
        public static final int gD = 2131231113;
        public static final int gE = 2131231114;
        public static final int gF = 2131231115;
        public static final int gG = 2131231116;
        public static final int gH = 2131231117;
        public static final int gI = 2131231118;
        public static final int gJ = 2131231119;
        public static final int gK = 2131231120;
        public static final int gL = 2131231121;
        public static final int gM = 2131231122;
        public static final int gN = 2131231123;
        public static final int gO = 2131231124;
        /**
         * gP ends the Id run at 2131231125, 405 above Id.a. A field added after it would take
         * 2131231126, still far below Style.a at 2131296256, so growth at the end of Id does not
         * collide with Style.
         */
        public static final int gP = 2131231125;
    }

    /**
     * Dimen holds nine values from 2131165184 at a to 2131165192 at i. Its first value is 65536
     * below Id.a, so, like the other counted classes, it stays inside its own 65536-wide stretch.
     */
    public static final class Dimen {
        /**
         * Dimen.a equals Color2.a plus 65536: 2131099648 + 65536 = 2131165184. This is the same
         * step that separates the other neighbouring counted classes.
         */
        public static final int a = 2131165184;
        public static final int b = 2131165185;
        public static final int c = 2131165186;
        public static final int d = 2131165187;
        public static final int e = 2131165188;
        public static final int f = 2131165189;
        public static final int g = 2131165190;
        public static final int h = 2131165191;
        /**
         * Dimen.i closes the run at 2131165192, position 8, so Dimen has nine distinct values, and
         * none of them equals a value of another class.
         */
        public static final int i = 2131165192;
    }

    /**
     * Color2 counts 88 values from 2131099648 at a to 2131099735 at aJ, using the same name order
     * as Id: a to z, A to Z, then aa onward.
     */
    public static final class Color2 {
        /**
         * Color2.a is 2131099648, which is Menu2.a plus 65536 (2131034112 + 65536). Color2.a and
         * Id.a are different numbers even though both fields are named a. A caller that reads the
         * wrong nested class gets a valid int of the wrong kind, and the compiler does not report
         * it.
         */
        public static final int a = 2131099648;
        public static final int b = 2131099649;
        public static final int c = 2131099650;
        public static final int d = 2131099651;
        public static final int e = 2131099652;
        public static final int f = 2131099653;
        public static final int g = 2131099654;
        public static final int h = 2131099655;
        public static final int i = 2131099656;
        public static final int j = 2131099657;
        public static final int k = 2131099658;
        public static final int l = 2131099659;
        public static final int m = 2131099660;
        public static final int n = 2131099661;
        public static final int o = 2131099662;
        public static final int p = 2131099663;
        public static final int q = 2131099664;
        public static final int r = 2131099665;
        public static final int s = 2131099666;
        public static final int t = 2131099667;
        public static final int u = 2131099668;
        public static final int v = 2131099669;
        public static final int w = 2131099670;
        public static final int x = 2131099671;
        public static final int y = 2131099672;
        public static final int z = 2131099673;
        /**
         * Color2.A sits at position 26, 2131099648 + 26 = 2131099674, matching the offset of Id.A
         * from Id.a.
         */
        public static final int A = 2131099674;
        public static final int B = 2131099675;
        public static final int C = 2131099676;
        public static final int D = 2131099677;
        public static final int E = 2131099678;
        public static final int F = 2131099679;
        public static final int G = 2131099680;
        public static final int H = 2131099681;
        public static final int I = 2131099682;
        public static final int J = 2131099683;
        public static final int K = 2131099684;
        public static final int L = 2131099685;
        public static final int M = 2131099686;
        public static final int N = 2131099687;
        public static final int O = 2131099688;
        public static final int P = 2131099689;
        public static final int Q = 2131099690;
        public static final int R = 2131099691;
        public static final int S = 2131099692;
        public static final int T = 2131099693;
        public static final int U = 2131099694;
        public static final int V = 2131099695;
        public static final int W = 2131099696;
        public static final int X = 2131099697;
        public static final int Y = 2131099698;
        public static final int Z = 2131099699;
        /**
         * Color2.aa is 2131099700, base plus 52. The same name holds the same offset from its
         * class's first value in Id, Color2, Menu2 and Layout, since all four follow one name
         * order.
         */
        public static final int aa = 2131099700;
        public static final int ab = 2131099701;
        public static final int ac = 2131099702;
        public static final int ad = 2131099703;
        public static final int ae = 2131099704;
        public static final int af = 2131099705;
        public static final int ag = 2131099706;
        public static final int ah = 2131099707;
        public static final int ai = 2131099708;
        public static final int aj = 2131099709;
        public static final int ak = 2131099710;
        public static final int al = 2131099711;
        public static final int am = 2131099712;
        public static final int an = 2131099713;
        public static final int ao = 2131099714;
        public static final int ap = 2131099715;
        public static final int aq = 2131099716;
        public static final int ar = 2131099717;
        public static final int as = 2131099718;
        public static final int at = 2131099719;
        public static final int au = 2131099720;
        public static final int av = 2131099721;
        public static final int aw = 2131099722;
        public static final int ax = 2131099723;
        public static final int ay = 2131099724;
        public static final int az = 2131099725;
        public static final int aA = 2131099726;
        public static final int aB = 2131099727;
        public static final int aC = 2131099728;
        public static final int aD = 2131099729;
        public static final int aE = 2131099730;
        public static final int aF = 2131099731;
        public static final int aG = 2131099732;
        public static final int aH = 2131099733;
        public static final int aI = 2131099734;
        /**
         * aJ ends Color2 at 2131099735, 87 above its base and well short of Dimen.a, so Color2 can
         * grow at its end without overlap.
         */
        public static final int aJ = 2131099735;
    }

    /**
     * Menu2 holds the longest run in this class: 594 values from 2131034112 at a to 2131034705 at
     * kv, one apart. Its names follow the same order through two-letter prefixes a to k; the k
     * group stops at kv after 22 names.
     */
    public static final class Menu2 {
        /**
         * Menu2.a equals Layout.a plus 65536: 2130968576 + 65536 = 2131034112.
         */
        public static final int a = 2131034112;
        public static final int b = 2131034113;
        public static final int c = 2131034114;
        public static final int d = 2131034115;
        public static final int e = 2131034116;
        public static final int f = 2131034117;
        public static final int g = 2131034118;
        public static final int h = 2131034119;
        public static final int i = 2131034120;
        public static final int j = 2131034121;
        public static final int k = 2131034122;
        public static final int l = 2131034123;
        public static final int m = 2131034124;
        public static final int n = 2131034125;
        public static final int o = 2131034126;
        public static final int p = 2131034127;
        public static final int q = 2131034128;
        public static final int r = 2131034129;
        public static final int s = 2131034130;
        public static final int t = 2131034131;
        public static final int u = 2131034132;
        public static final int v = 2131034133;
        public static final int w = 2131034134;
        public static final int x = 2131034135;
        public static final int y = 2131034136;
        public static final int z = 2131034137;
        /**
         * Menu2.A is 2131034138, position 26, the same offset that Id.A and Color2.A have from
         * their own first values.
         */
        public static final int A = 2131034138;
        public static final int B = 2131034139;
        public static final int C = 2131034140;
        public static final int D = 2131034141;
        public static final int E = 2131034142;
        public static final int F = 2131034143;
        public static final int G = 2131034144;
        public static final int H = 2131034145;
        public static final int I = 2131034146;
        public static final int J = 2131034147;
        public static final int K = 2131034148;
        public static final int L = 2131034149;
        public static final int M = 2131034150;
        public static final int N = 2131034151;
        public static final int O = 2131034152;
        public static final int P = 2131034153;
        public static final int Q = 2131034154;
        public static final int R = 2131034155;
        public static final int S = 2131034156;
        public static final int T = 2131034157;
        public static final int U = 2131034158;
        public static final int V = 2131034159;
        public static final int W = 2131034160;
        public static final int X = 2131034161;
        public static final int Y = 2131034162;
        public static final int Z = 2131034163;
        /**
         * Menu2.aa is 2131034164, base plus 52, so Menu2.aa minus Menu2.a equals Id.aa minus Id.a.
         */
        public static final int aa = 2131034164;
        public static final int ab = 2131034165;
        public static final int ac = 2131034166;
        public static final int ad = 2131034167;
        public static final int ae = 2131034168;
        public static final int af = 2131034169;
        public static final int ag = 2131034170;
        public static final int ah = 2131034171;
        public static final int ai = 2131034172;
        public static final int aj = 2131034173;
        public static final int ak = 2131034174;
        public static final int al = 2131034175;
        public static final int am = 2131034176;
        public static final int an = 2131034177;
        public static final int ao = 2131034178;
        public static final int ap = 2131034179;
        public static final int aq = 2131034180;
        public static final int ar = 2131034181;
        public static final int as = 2131034182;
        public static final int at = 2131034183;
        public static final int au = 2131034184;
        public static final int av = 2131034185;
        public static final int aw = 2131034186;
        public static final int ax = 2131034187;
        public static final int ay = 2131034188;
        public static final int az = 2131034189;
        public static final int aA = 2131034190;
        public static final int aB = 2131034191;
        public static final int aC = 2131034192;
        public static final int aD = 2131034193;
        public static final int aE = 2131034194;
        public static final int aF = 2131034195;
        public static final int aG = 2131034196;
        public static final int aH = 2131034197;
        public static final int aI = 2131034198;
        public static final int aJ = 2131034199;
        public static final int aK = 2131034200;
        public static final int aL = 2131034201;
        public static final int aM = 2131034202;
        public static final int aN = 2131034203;
        public static final int aO = 2131034204;
        public static final int aP = 2131034205;
        public static final int aQ = 2131034206;
        public static final int aR = 2131034207;
        public static final int aS = 2131034208;
        public static final int aT = 2131034209;
        public static final int aU = 2131034210;
        public static final int aV = 2131034211;
        public static final int aW = 2131034212;
        public static final int aX = 2131034213;
        public static final int aY = 2131034214;
        public static final int aZ = 2131034215;
        /**
         * Menu2.ba is 2131034216, position 104, two groups of 52 past the base.
         */
        public static final int ba = 2131034216;
        public static final int bb = 2131034217;
        public static final int bc = 2131034218;
        public static final int bd = 2131034219;
        public static final int be = 2131034220;
        public static final int bf = 2131034221;
        public static final int bg = 2131034222;
        public static final int bh = 2131034223;
        public static final int bi = 2131034224;
        public static final int bj = 2131034225;
        public static final int bk = 2131034226;
        public static final int bl = 2131034227;
        public static final int bm = 2131034228;
        public static final int bn = 2131034229;
        public static final int bo = 2131034230;
        public static final int bp = 2131034231;
        public static final int bq = 2131034232;
        public static final int br = 2131034233;
        public static final int bs = 2131034234;
        public static final int bt = 2131034235;
        public static final int bu = 2131034236;
        public static final int bv = 2131034237;
        public static final int bw = 2131034238;
        public static final int bx = 2131034239;
        public static final int by = 2131034240;
        public static final int bz = 2131034241;
        public static final int bA = 2131034242;
        public static final int bB = 2131034243;
        public static final int bC = 2131034244;
        public static final int bD = 2131034245;
        public static final int bE = 2131034246;
        public static final int bF = 2131034247;
        public static final int bG = 2131034248;
        public static final int bH = 2131034249;
        public static final int bI = 2131034250;
        public static final int bJ = 2131034251;
        public static final int bK = 2131034252;
        public static final int bL = 2131034253;
        public static final int bM = 2131034254;
        public static final int bN = 2131034255;
        public static final int bO = 2131034256;
        public static final int bP = 2131034257;
        public static final int bQ = 2131034258;
        public static final int bR = 2131034259;
        public static final int bS = 2131034260;
        public static final int bT = 2131034261;
        public static final int bU = 2131034262;
        public static final int bV = 2131034263;
        public static final int bW = 2131034264;
        public static final int bX = 2131034265;
        public static final int bY = 2131034266;
        public static final int bZ = 2131034267;
        public static final int ca = 2131034268;
        public static final int cb = 2131034269;
        public static final int cc = 2131034270;
        public static final int cd = 2131034271;
        public static final int ce = 2131034272;
        public static final int cf = 2131034273;
        public static final int cg = 2131034274;
        public static final int ch = 2131034275;
        public static final int ci = 2131034276;
        public static final int cj = 2131034277;
        public static final int ck = 2131034278;
        public static final int cl = 2131034279;
        public static final int cm = 2131034280;
        public static final int cn = 2131034281;
        public static final int co = 2131034282;
        public static final int cp = 2131034283;
        public static final int cq = 2131034284;
        public static final int cr = 2131034285;
        public static final int cs = 2131034286;
        public static final int ct = 2131034287;
        public static final int cu = 2131034288;
        public static final int cv = 2131034289;
        public static final int cw = 2131034290;
        public static final int cx = 2131034291;
        public static final int cy = 2131034292;
        public static final int cz = 2131034293;
        public static final int cA = 2131034294;
        public static final int cB = 2131034295;
        public static final int cC = 2131034296;
        public static final int cD = 2131034297;
        public static final int cE = 2131034298;
        public static final int cF = 2131034299;
        public static final int cG = 2131034300;
        public static final int cH = 2131034301;
        public static final int cI = 2131034302;
        public static final int cJ = 2131034303;
        public static final int cK = 2131034304;
        public static final int cL = 2131034305;
        public static final int cM = 2131034306;
        public static final int cN = 2131034307;
        public static final int cO = 2131034308;
        public static final int cP = 2131034309;
        public static final int cQ = 2131034310;
        public static final int cR = 2131034311;
        public static final int cS = 2131034312;
        public static final int cT = 2131034313;
        public static final int cU = 2131034314;
        public static final int cV = 2131034315;
        public static final int cW = 2131034316;
        public static final int cX = 2131034317;
        public static final int cY = 2131034318;
        public static final int cZ = 2131034319;
        public static final int da = 2131034320;
        public static final int db = 2131034321;
        public static final int dc = 2131034322;
        public static final int dd = 2131034323;
        public static final int de = 2131034324;
        public static final int df = 2131034325;
        public static final int dg = 2131034326;
        public static final int dh = 2131034327;
        public static final int di = 2131034328;
        public static final int dj = 2131034329;
        public static final int dk = 2131034330;
        public static final int dl = 2131034331;
        public static final int dm = 2131034332;
        public static final int dn = 2131034333;
        /**
         * As in Id, do_ has a trailing underscore because do is reserved in Java. Here it is
         * 2131034334, position 222, so Menu2.do_ minus Menu2.a equals Id.do_ minus Id.a.
         */
        public static final int do_ = 2131034334;
        public static final int dp = 2131034335;
        public static final int dq = 2131034336;
        public static final int dr = 2131034337;
        public static final int ds = 2131034338;
        public static final int dt = 2131034339;
        public static final int du = 2131034340;
        public static final int dv = 2131034341;
        public static final int dw = 2131034342;
        public static final int dx = 2131034343;
        public static final int dy = 2131034344;
        public static final int dz = 2131034345;
        public static final int dA = 2131034346;
        public static final int dB = 2131034347;
        public static final int dC = 2131034348;
        public static final int dD = 2131034349;
        public static final int dE = 2131034350;
        public static final int dF = 2131034351;
        public static final int dG = 2131034352;
        public static final int dH = 2131034353;
        public static final int dI = 2131034354;
        public static final int dJ = 2131034355;
        public static final int dK = 2131034356;
        public static final int dL = 2131034357;
        public static final int dM = 2131034358;
        public static final int dN = 2131034359;
        public static final int dO = 2131034360;
        public static final int dP = 2131034361;
        public static final int dQ = 2131034362;
        public static final int dR = 2131034363;
        public static final int dS = 2131034364;
        public static final int dT = 2131034365;
        public static final int dU = 2131034366;
        public static final int dV = 2131034367;
        public static final int dW = 2131034368;
        public static final int dX = 2131034369;
        public static final int dY = 2131034370;
        public static final int dZ = 2131034371;
        public static final int ea = 2131034372;
        public static final int eb = 2131034373;
        public static final int ec = 2131034374;
        public static final int ed = 2131034375;
        public static final int ee = 2131034376;
        public static final int ef = 2131034377;
        public static final int eg = 2131034378;
        public static final int eh = 2131034379;
        public static final int ei = 2131034380;
        public static final int ej = 2131034381;
        public static final int ek = 2131034382;
        public static final int el = 2131034383;
        public static final int em = 2131034384;
        public static final int en = 2131034385;
        public static final int eo = 2131034386;
        public static final int ep = 2131034387;
        public static final int eq = 2131034388;
        public static final int er = 2131034389;
        public static final int es = 2131034390;
        public static final int et = 2131034391;
        public static final int eu = 2131034392;
        public static final int ev = 2131034393;
        public static final int ew = 2131034394;
        public static final int ex = 2131034395;
        public static final int ey = 2131034396;
        public static final int ez = 2131034397;
        public static final int eA = 2131034398;
        public static final int eB = 2131034399;
        public static final int eC = 2131034400;
        public static final int eD = 2131034401;
        public static final int eE = 2131034402;
        public static final int eF = 2131034403;
        public static final int eG = 2131034404;
        public static final int eH = 2131034405;
        public static final int eI = 2131034406;
        public static final int eJ = 2131034407;
        public static final int eK = 2131034408;
        public static final int eL = 2131034409;
        public static final int eM = 2131034410;
        public static final int eN = 2131034411;
        public static final int eO = 2131034412;
        public static final int eP = 2131034413;
        public static final int eQ = 2131034414;
        public static final int eR = 2131034415;
        public static final int eS = 2131034416;
        public static final int eT = 2131034417;
        public static final int eU = 2131034418;
        public static final int eV = 2131034419;
        public static final int eW = 2131034420;
        public static final int eX = 2131034421;
        public static final int eY = 2131034422;
        public static final int eZ = 2131034423;
        public static final int fa = 2131034424;
        public static final int fb = 2131034425;
        public static final int fc = 2131034426;
        public static final int fd = 2131034427;
        public static final int fe = 2131034428;
        public static final int ff = 2131034429;
        public static final int fg = 2131034430;
        public static final int fh = 2131034431;
        public static final int fi = 2131034432;
        public static final int fj = 2131034433;
        public static final int fk = 2131034434;
        public static final int fl = 2131034435;
        public static final int fm = 2131034436;
        public static final int fn = 2131034437;
        public static final int fo = 2131034438;
        public static final int fp = 2131034439;
        public static final int fq = 2131034440;
        public static final int fr = 2131034441;
        public static final int fs = 2131034442;
        public static final int ft = 2131034443;
        public static final int fu = 2131034444;
        public static final int fv = 2131034445;
        public static final int fw = 2131034446;
        public static final int fx = 2131034447;
        public static final int fy = 2131034448;
        public static final int fz = 2131034449;
        public static final int fA = 2131034450;
        public static final int fB = 2131034451;
        public static final int fC = 2131034452;
        public static final int fD = 2131034453;
        public static final int fE = 2131034454;
        public static final int fF = 2131034455;
        public static final int fG = 2131034456;
        public static final int fH = 2131034457;
        public static final int fI = 2131034458;
        public static final int fJ = 2131034459;
        public static final int fK = 2131034460;
        public static final int fL = 2131034461;
        public static final int fM = 2131034462;
        public static final int fN = 2131034463;
        public static final int fO = 2131034464;
        public static final int fP = 2131034465;
        public static final int fQ = 2131034466;
        public static final int fR = 2131034467;
        public static final int fS = 2131034468;
        public static final int fT = 2131034469;
        public static final int fU = 2131034470;
        public static final int fV = 2131034471;
        public static final int fW = 2131034472;
        public static final int fX = 2131034473;
        public static final int fY = 2131034474;
        public static final int fZ = 2131034475;
        public static final int ga = 2131034476;
        public static final int gb = 2131034477;
        public static final int gc = 2131034478;
        public static final int gd = 2131034479;
        public static final int ge = 2131034480;
        public static final int gf = 2131034481;
        public static final int gg = 2131034482;
        public static final int gh = 2131034483;
        public static final int gi = 2131034484;
        public static final int gj = 2131034485;
        public static final int gk = 2131034486;
        public static final int gl = 2131034487;
        public static final int gm = 2131034488;
        public static final int gn = 2131034489;
        public static final int go = 2131034490;
        public static final int gp = 2131034491;
        public static final int gq = 2131034492;
        public static final int gr = 2131034493;
        public static final int gs = 2131034494;
        public static final int gt = 2131034495;
        public static final int gu = 2131034496;
        public static final int gv = 2131034497;
        public static final int gw = 2131034498;
        public static final int gx = 2131034499;
        public static final int gy = 2131034500;
        public static final int gz = 2131034501;
        public static final int gA = 2131034502;
        public static final int gB = 2131034503;
        public static final int gC = 2131034504;
        public static final int gD = 2131034505;
        public static final int gE = 2131034506;
        public static final int gF = 2131034507;
        public static final int gG = 2131034508;
        public static final int gH = 2131034509;
        public static final int gI = 2131034510;
        public static final int gJ = 2131034511;
        public static final int gK = 2131034512;
        public static final int gL = 2131034513;
        public static final int gM = 2131034514;
        public static final int gN = 2131034515;
        public static final int gO = 2131034516;
        public static final int gP = 2131034517;
        public static final int gQ = 2131034518;
        public static final int gR = 2131034519;
        public static final int gS = 2131034520;
        public static final int gT = 2131034521;
        public static final int gU = 2131034522;
        public static final int gV = 2131034523;
        public static final int gW = 2131034524;
        public static final int gX = 2131034525;
        public static final int gY = 2131034526;
        public static final int gZ = 2131034527;
        public static final int ha = 2131034528;
        public static final int hb = 2131034529;
        public static final int hc = 2131034530;
        public static final int hd = 2131034531;
        public static final int he = 2131034532;
        public static final int hf = 2131034533;
        public static final int hg = 2131034534;
        public static final int hh = 2131034535;
        public static final int hi = 2131034536;
        public static final int hj = 2131034537;
        public static final int hk = 2131034538;
        public static final int hl = 2131034539;
        public static final int hm = 2131034540;
        public static final int hn = 2131034541;
        public static final int ho = 2131034542;
        public static final int hp = 2131034543;
        public static final int hq = 2131034544;
        public static final int hr = 2131034545;
        public static final int hs = 2131034546;
        public static final int ht = 2131034547;
        public static final int hu = 2131034548;
        public static final int hv = 2131034549;
        public static final int hw = 2131034550;
        public static final int hx = 2131034551;
        public static final int hy = 2131034552;
        public static final int hz = 2131034553;
        public static final int hA = 2131034554;
        public static final int hB = 2131034555;
        public static final int hC = 2131034556;
        public static final int hD = 2131034557;
        public static final int hE = 2131034558;
        public static final int hF = 2131034559;
        public static final int hG = 2131034560;
        public static final int hH = 2131034561;
        public static final int hI = 2131034562;
        public static final int hJ = 2131034563;
        public static final int hK = 2131034564;
        public static final int hL = 2131034565;
        public static final int hM = 2131034566;
        public static final int hN = 2131034567;
        public static final int hO = 2131034568;
        public static final int hP = 2131034569;
        public static final int hQ = 2131034570;
        public static final int hR = 2131034571;
        public static final int hS = 2131034572;
        public static final int hT = 2131034573;
        public static final int hU = 2131034574;
        public static final int hV = 2131034575;
        public static final int hW = 2131034576;
        public static final int hX = 2131034577;
        public static final int hY = 2131034578;
        public static final int hZ = 2131034579;
        public static final int ia = 2131034580;
        public static final int ib = 2131034581;
        public static final int ic = 2131034582;
        public static final int id = 2131034583;
        public static final int ie = 2131034584;
        /**
         * if is also a reserved word in Java, so this field carries a trailing underscore. It sits
         * at position 473: the i group starts at 52 + 8 × 52 = 468, and if_ is the sixth name in
         * that group, giving 2131034112 + 473 = 2131034585.
         */
        public static final int if_ = 2131034585;
        public static final int ig = 2131034586;
        public static final int ih = 2131034587;
        public static final int ii = 2131034588;
        public static final int ij = 2131034589;
        public static final int ik = 2131034590;
        public static final int il = 2131034591;
        public static final int im = 2131034592;
        public static final int in = 2131034593;
        public static final int io = 2131034594;
        public static final int ip = 2131034595;
        public static final int iq = 2131034596;
        public static final int ir = 2131034597;
        public static final int is = 2131034598;
        public static final int it = 2131034599;
        public static final int iu = 2131034600;
        public static final int iv = 2131034601;
        public static final int iw = 2131034602;
        public static final int ix = 2131034603;
        public static final int iy = 2131034604;
        public static final int iz = 2131034605;
        public static final int iA = 2131034606;
        public static final int iB = 2131034607;
        public static final int iC = 2131034608;
        public static final int iD = 2131034609;
        public static final int iE = 2131034610;
        public static final int iF = 2131034611;
        public static final int iG = 2131034612;
        public static final int iH = 2131034613;
        public static final int iI = 2131034614;
        public static final int iJ = 2131034615;
        public static final int iK = 2131034616;
        public static final int iL = 2131034617;
        public static final int iM = 2131034618;
        public static final int iN = 2131034619;
        public static final int iO = 2131034620;
        public static final int iP = 2131034621;
        public static final int iQ = 2131034622;
        public static final int iR = 2131034623;
        public static final int iS = 2131034624;
        public static final int iT = 2131034625;
        public static final int iU = 2131034626;
        public static final int iV = 2131034627;
        public static final int iW = 2131034628;
        public static final int iX = 2131034629;
        public static final int iY = 2131034630;
        public static final int iZ = 2131034631;
        /**
         * ja starts the j group at position 520, 52 + 9 × 52, so its value is 2131034112 + 520 =
         * 2131034632.
         */
        public static final int ja = 2131034632;
        public static final int jb = 2131034633;
        public static final int jc = 2131034634;
        public static final int jd = 2131034635;
        public static final int je = 2131034636;
        public static final int jf = 2131034637;
        public static final int jg = 2131034638;
        public static final int jh = 2131034639;
        public static final int ji = 2131034640;
        public static final int jj = 2131034641;
        public static final int jk = 2131034642;
        public static final int jl = 2131034643;
        public static final int jm = 2131034644;
        public static final int jn = 2131034645;
        public static final int jo = 2131034646;
        public static final int jp = 2131034647;
        public static final int jq = 2131034648;
        public static final int jr = 2131034649;
        public static final int js = 2131034650;
        public static final int jt = 2131034651;
        public static final int ju = 2131034652;
        public static final int jv = 2131034653;
        public static final int jw = 2131034654;
        public static final int jx = 2131034655;
        public static final int jy = 2131034656;
        public static final int jz = 2131034657;
        public static final int jA = 2131034658;
        public static final int jB = 2131034659;
        public static final int jC = 2131034660;
        public static final int jD = 2131034661;
        public static final int jE = 2131034662;
        public static final int jF = 2131034663;
        public static final int jG = 2131034664;
        public static final int jH = 2131034665;
        public static final int jI = 2131034666;
        public static final int jJ = 2131034667;
        public static final int jK = 2131034668;
        public static final int jL = 2131034669;
        public static final int jM = 2131034670;
        public static final int jN = 2131034671;
        public static final int jO = 2131034672;
        public static final int jP = 2131034673;
        public static final int jQ = 2131034674;
        public static final int jR = 2131034675;
        public static final int jS = 2131034676;
        public static final int jT = 2131034677;
        public static final int jU = 2131034678;
        public static final int jV = 2131034679;
        public static final int jW = 2131034680;
        public static final int jX = 2131034681;
        public static final int jY = 2131034682;
        public static final int jZ = 2131034683;
        public static final int ka = 2131034684;
        public static final int kb = 2131034685;
        public static final int kc = 2131034686;
        public static final int kd = 2131034687;
        public static final int ke = 2131034688;
        public static final int kf = 2131034689;
        public static final int kg = 2131034690;
        public static final int kh = 2131034691;
        public static final int ki = 2131034692;
        public static final int kj = 2131034693;
        public static final int kk = 2131034694;
        public static final int kl = 2131034695;
        public static final int km = 2131034696;
        public static final int kn = 2131034697;
        public static final int ko = 2131034698;
        public static final int kp = 2131034699;
        public static final int kq = 2131034700;
        public static final int kr = 2131034701;
        public static final int ks = 2131034702;
        public static final int kt = 2131034703;
        public static final int ku = 2131034704;
        /**
         * kv ends Menu2 at 2131034705, position 593. A 64943rd field added after it would land on
         * 2131099648, the value of Color2.a, so that is where Menu2's growth would first collide
         * with another class.
         */
        public static final int kv = 2131034705;
    }

    /**
     * Layout holds 87 values from 2130968576 at a to 2130968662 at aI, in the same name order as
     * the other counted classes.
     */
    public static final class Layout {
        /**
         * Layout.a equals StringRes.a plus 65536: 2130903040 + 65536 = 2130968576.
         */
        public static final int a = 2130968576;
        public static final int b = 2130968577;
        public static final int c = 2130968578;
        public static final int d = 2130968579;
        public static final int e = 2130968580;
        public static final int f = 2130968581;
        public static final int g = 2130968582;
        public static final int h = 2130968583;
        public static final int i = 2130968584;
        public static final int j = 2130968585;
        public static final int k = 2130968586;
        public static final int l = 2130968587;
        public static final int m = 2130968588;
        public static final int n = 2130968589;
        public static final int o = 2130968590;
        public static final int p = 2130968591;
        public static final int q = 2130968592;
        public static final int r = 2130968593;
        public static final int s = 2130968594;
        public static final int t = 2130968595;
        public static final int u = 2130968596;
        public static final int v = 2130968597;
        public static final int w = 2130968598;
        public static final int x = 2130968599;
        public static final int y = 2130968600;
        public static final int z = 2130968601;
        public static final int A = 2130968602;
        public static final int B = 2130968603;
        public static final int C = 2130968604;
        public static final int D = 2130968605;
        public static final int E = 2130968606;
        public static final int F = 2130968607;
        public static final int G = 2130968608;
        public static final int H = 2130968609;
        public static final int I = 2130968610;
        public static final int J = 2130968611;
        public static final int K = 2130968612;
        public static final int L = 2130968613;
        public static final int M = 2130968614;
        public static final int N = 2130968615;
        public static final int O = 2130968616;
        public static final int P = 2130968617;
        public static final int Q = 2130968618;
        public static final int R = 2130968619;
        public static final int S = 2130968620;
        public static final int T = 2130968621;
        public static final int U = 2130968622;
        public static final int V = 2130968623;
        public static final int W = 2130968624;
        public static final int X = 2130968625;
        public static final int Y = 2130968626;
        public static final int Z = 2130968627;
        /**
         * Layout.aa is 2130968628, base plus 52, the same offset that aa has in Id, Color2 and
         * Menu2.
         */
        public static final int aa = 2130968628;
        public static final int ab = 2130968629;
        public static final int ac = 2130968630;
        public static final int ad = 2130968631;
        public static final int ae = 2130968632;
        public static final int af = 2130968633;
        public static final int ag = 2130968634;
        public static final int ah = 2130968635;
        public static final int ai = 2130968636;
        public static final int aj = 2130968637;
        public static final int ak = 2130968638;
        public static final int al = 2130968639;
        public static final int am = 2130968640;
        public static final int an = 2130968641;
        public static final int ao = 2130968642;
        public static final int ap = 2130968643;
        public static final int aq = 2130968644;
        public static final int ar = 2130968645;
        public static final int as = 2130968646;
        public static final int at = 2130968647;
        public static final int au = 2130968648;
        public static final int av = 2130968649;
        public static final int aw = 2130968650;
        public static final int ax = 2130968651;
        public static final int ay = 2130968652;
        public static final int az = 2130968653;
        public static final int aA = 2130968654;
        public static final int aB = 2130968655;
        public static final int aC = 2130968656;
        public static final int aD = 2130968657;
        public static final int aE = 2130968658;
        public static final int aF = 2130968659;
        public static final int aG = 2130968660;
        public static final int aH = 2130968661;
        /**
         * aI ends Layout at 2130968662, position 86; the aA to aI names add nine after the 78
         * names up to az.
         */
        public static final int aI = 2130968662;
    }

    /**
     * StringRes holds five values, 2130903040 to 2130903044, one apart in declaration order like
     * the other counted classes.
     */
    public static final class StringRes {
        /**
         * StringRes.a equals Drawable2.a plus 65536: 2130837504 + 65536 = 2130903040.
         */
        public static final int a = 2130903040;
        public static final int b = 2130903041;
        public static final int c = 2130903042;
        public static final int d = 2130903043;
        /**
         * StringRes.e closes the run at position 4, 2130903044; a sixth field placed after it
         * would take 2130903045 to keep the count unbroken.
         */
        public static final int e = 2130903044;
    }

    /**
     * Drawable2 holds eight values, 2130837504 at a to 2130837511 at h, one apart in declaration
     * order.
     */
    public static final class Drawable2 {
        /**
         * Drawable2.a equals Animation2.a plus 65536: 2130771968 + 65536 = 2130837504.
         */
        public static final int a = 2130837504;
        public static final int b = 2130837505;
        public static final int c = 2130837506;
        public static final int d = 2130837507;
        public static final int e = 2130837508;
        public static final int f = 2130837509;
        public static final int g = 2130837510;
        /**
         * Drawable2.h ends the run at position 7, 2130837511.
         */
        public static final int h = 2130837511;
    }

    /**
     * Animation2 has the smallest first value of any counted class, 2130771968, and holds eight
     * values up to 2130771975. From here the first values climb by 65536 through Drawable2,
     * StringRes, Layout, Menu2, Color2, Dimen, Id and Style, the reverse of declaration order, and
     * then by 131072 to Bool.
     */
    public static final class Animation2 {
        /**
         * Animation2.a is the lowest id in Resources2. Only the Styleable index and array element
         * are smaller, so a range check on ids that starts here covers every counted class.
         */
        public static final int a = 2130771968;
        public static final int b = 2130771969;
        public static final int c = 2130771970;
        public static final int d = 2130771971;
        public static final int e = 2130771972;
        public static final int f = 2130771973;
        public static final int g = 2130771974;
        /**
         * Animation2.h ends the run at 2130771975, position 7, leaving the stretch below
         * Drawable2.a free for growth.
         */
        public static final int h = 2130771975;
    }
}
