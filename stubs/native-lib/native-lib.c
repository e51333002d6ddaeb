/*
 * native-lib: a stand-in for the app's own native X server. It hands the X server's work on to
 * Debian's Xvfb (started by configJNI on display port-6000, any client may connect) and
 * implements, through JNI, the native methods of dk.zalnonia.x11lite.vncxvt that the Java code
 * calls: window snapshots and pixels for the bitmap, input through XTest, bell and change flags.
 * Coordinates: a window at screen (x,y) is listed at (x,y) and its pixel (px,py) goes to bitmap
 * (x+px, y+tb+py), tb = vncxvt.titlebar_height; so a bitmap point (bx,by) is screen (bx, by-tb).
 * The keyboard argument is not used: keys come as keysyms and are mapped here.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <X11/Xlib.h>
#include <X11/Xutil.h>
#include <X11/XKBlib.h>
#include <X11/keysym.h>
#include <X11/extensions/XTest.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <poll.h>
#include <fcntl.h>
#include <time.h>
#include <sys/prctl.h>
#include <sys/syscall.h>
#include <sys/wait.h>

#define FN(n) Java_dk_zalnonia_x11lite_vncxvt_##n
#define MAXW 500

typedef struct { Window w; int x, y, wd, ht, unob; char name[256]; } jwin;

static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;	/* guards dpy and everything below */
static pthread_mutex_t run_mx = PTHREAD_MUTEX_INITIALIZER;	/* one server at a time */
static Display *dpy;
static pid_t xpid;
static volatile int stop_req, xio_dead;
static int rewrite_flag, bell_flag, shift_m, ctrl_m, alt_m, xkb_ev = -1, tb = 50;
static long own_bytes;	/* image bytes this library pulled, not counted as traffic */
static double input_t;	/* time of the last injected input, for a delayed redraw */
static jwin wins[MAXW];
static int nwins;
static KeySym *kmap;
static int kmin, kmax, kper, spare[64], nspare, spare_next;

static double now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

static int xerr(Display *d, XErrorEvent *e) { return 0; }	/* a vanished window is no fault */
static int xioerr(Display *d) { xio_dead = 1; return 0; }
static void xioexit(Display *d, void *p) { xio_dead = 1; }	/* never exit the Java process */

static int live(void) { return dpy && !xio_dead; }

static void load_keymap(void)
{
	if (kmap) XFree(kmap);
	XDisplayKeycodes(dpy, &kmin, &kmax);
	kmap = XGetKeyboardMapping(dpy, kmin, kmax - kmin + 1, &kper);
}

/* UTF-8 to a Java string (bytes that are no UTF-8 are taken as Latin-1) */
static jstring jstr(JNIEnv *env, const char *s)
{
	const unsigned char *p = (const unsigned char *) s;
	size_t n = strlen(s);
	jchar *u = malloc((n + 1) * sizeof(jchar));
	int k = 0;
	while (*p) {
		unsigned c = *p, len = c >= 0xf0 ? 4 : c >= 0xe0 ? 3 : c >= 0xc0 ? 2 : 1, i;
		for (i = 1; i < len && (p[i] & 0xc0) == 0x80; i++) ;
		if (len == 1 || i < len || c > 0xf4) { u[k++] = c; p++; continue; }
		c &= 0x7f >> len;
		for (i = 1; i < len; i++) c = c << 6 | (p[i] & 0x3f);
		p += len;
		if (c >= 0x10000) { c -= 0x10000; u[k++] = 0xd800 | c >> 10; u[k++] = 0xdc00 | (c & 0x3ff); }
		else u[k++] = c;
	}
	jstring r = (*env)->NewString(env, u, k);
	free(u);
	return r;
}

static void window_name(Window w, char *out, int size)
{
	Atom type;
	int fmt, n = 0;
	unsigned long len, after;
	unsigned char *v = NULL;
	XTextProperty tp;
	char **list = NULL;
	out[0] = 0;
	if (XGetWindowProperty(dpy, w, XInternAtom(dpy, "_NET_WM_NAME", False), 0, 1024, False,
			XInternAtom(dpy, "UTF8_STRING", False), &type, &fmt, &len, &after, &v) == Success && v && len)
		snprintf(out, size, "%s", (char *) v);
	else if (XGetWMName(dpy, w, &tp) && tp.value) {	/* WM_NAME: STRING or COMPOUND_TEXT */
		if (Xutf8TextPropertyToTextList(dpy, &tp, &list, &n) >= Success && n > 0)
			snprintf(out, size, "%s", list[0]);
		if (list) XFreeStringList(list);
		XFree(tp.value);
	}
	if (v) XFree(v);
}

/* ---- the server's run ---- */

JNIEXPORT void JNICALL FN(configJNI)(JNIEnv *env, jobject thiz, jint width, jint height,
		jint port, jint keyboard, jstring folder)
{
	char disp[16], scr[32], fp[1200], fontsdir[1200], buf[16];
	const char *f;
	int pfd[2] = { -1, -1 }, got = 0;
	double deadline;
	jfieldID fid;

	if (stop_req) { stop_req = 0; return; }	/* a stop that came before this run */
	pthread_mutex_lock(&run_mx);
	fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "titlebar_height", "I");
	if (fid) tb = (*env)->GetIntField(env, thiz, fid);
	f = (*env)->GetStringUTFChars(env, folder, NULL);
	snprintf(disp, sizeof disp, ":%d", port - 6000);
	snprintf(scr, sizeof scr, "%dx%dx24", width, height);
	snprintf(fontsdir, sizeof fontsdir, "%s/font/misc/fonts.dir", f);
	snprintf(fp, sizeof fp, "%s/font/misc,built-ins", f);
	(*env)->ReleaseStringUTFChars(env, folder, f);
	char *argv[] = { "Xvfb", disp, "-screen", "0", scr, "-listen", "tcp", "-ac", "-displayfd", "3",
		"-fp", fp, NULL };
	if (access(fontsdir, R_OK) != 0) argv[10] = NULL;	/* Xvfb's own font path */

	pid_t parent = getpid();
	if (pipe(pfd) == 0 && (xpid = fork()) == 0) {
		sigset_t none;
		sigemptyset(&none);
		sigprocmask(SIG_SETMASK, &none, NULL);
		prctl(PR_SET_PDEATHSIG, SIGTERM);	/* Xvfb ends with the Java process */
		if (getppid() != parent) _exit(1);
		int nul = open("/dev/null", O_RDWR);
		dup2(nul, 0); dup2(nul, 1); dup2(nul, 2);
		dup2(pfd[1], 3);
		if (syscall(SYS_close_range, 4, ~0U, 0) != 0)
			for (int i = 4; i < 1024; i++) close(i);
		execvp("Xvfb", argv);
		_exit(127);
	}
	close(pfd[1]);
	/* -displayfd: Xvfb writes the display number once it takes connections, EOF if it failed */
	deadline = now() + 60;
	while (xpid > 0 && !stop_req && now() < deadline) {
		struct pollfd p = { pfd[0], POLLIN, 0 };
		if (poll(&p, 1, 100) > 0) {	/* read up to the newline: Xvfb dies if the pipe closes before */
			int r = read(pfd[0], buf + got, sizeof buf - 1 - got);
			if (r <= 0) { got = 0; break; }
			got += r;
			if (memchr(buf, '\n', got) || got >= (int) sizeof buf - 1) break;
		}
	}
	close(pfd[0]);
	if (got) {
		pthread_mutex_lock(&mx);
		xio_dead = 0;
		own_bytes = 0;
		XSetErrorHandler(xerr);
		XSetIOErrorHandler(xioerr);
		dpy = XOpenDisplay(disp);
		if (dpy) {
			int op, er, ma = XkbMajorVersion, mi = XkbMinorVersion;
			XSetIOErrorExitHandler(dpy, xioexit, NULL);
			XSelectInput(dpy, DefaultRootWindow(dpy), SubstructureNotifyMask);
			if (XkbQueryExtension(dpy, &op, &xkb_ev, &er, &ma, &mi))
				XkbSelectEvents(dpy, XkbUseCoreKbd, XkbBellNotifyMask, XkbBellNotifyMask);
			load_keymap();
			nspare = spare_next = 0;	/* keycodes without symbols, for keysyms no key gives */
			for (int c = kmax; c >= kmin && nspare < 64; c--) {
				int used = 0;
				for (int l = 0; l < kper; l++) used |= kmap[(c - kmin) * kper + l] != NoSymbol;
				if (!used) spare[nspare++] = c;
			}
			rewrite_flag = 1;
		}
		pthread_mutex_unlock(&mx);
	}
	if (!dpy) fprintf(stderr, "native-lib: Xvfb %s did not start\n", disp);

	while (!stop_req) {
		pthread_mutex_lock(&mx);
		while (live() && XPending(dpy)) {
			XEvent ev;
			XNextEvent(dpy, &ev);
			if (ev.type == xkb_ev && ((XkbAnyEvent *) &ev)->xkb_type == XkbBellNotify) bell_flag = 1;
			else {
				if (ev.type == MappingNotify) load_keymap();
				rewrite_flag = 1;
			}
		}
		if (input_t && now() - input_t > 0.06) { rewrite_flag = 1; input_t = 0; }
		pthread_mutex_unlock(&mx);
		if (xpid > 0 && waitpid(xpid, NULL, WNOHANG) == xpid) xpid = 0;	/* Xvfb ended by itself */
		usleep(20000);
	}

	pthread_mutex_lock(&mx);
	if (dpy && !xio_dead) XCloseDisplay(dpy);
	dpy = NULL;
	nwins = 0;
	pthread_mutex_unlock(&mx);
	if (xpid > 0) {
		int i = 0;
		kill(xpid, SIGTERM);	/* TERM lets Xvfb remove its lock file */
		while (waitpid(xpid, NULL, WNOHANG) == 0)
			if (++i < 100) usleep(20000);
			else { kill(xpid, SIGKILL); waitpid(xpid, NULL, 0); break; }
		xpid = 0;
	}
	stop_req = 0;
	pthread_mutex_unlock(&run_mx);
}

JNIEXPORT void JNICALL FN(janusstopx11JNI)(JNIEnv *env, jobject thiz)
{
	stop_req = 1;
}

JNIEXPORT void JNICALL FN(resetallJNI)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&mx);
	rewrite_flag = bell_flag = shift_m = ctrl_m = alt_m = 0;
	nwins = 0;
	input_t = 0;
	pthread_mutex_unlock(&mx);
}

/* ---- input ---- */

static int keycode_of(KeySym ks, int *level)
{
	for (int c = kmin; c <= kmax; c++)
		for (int l = 0; l < 2 && l < kper; l++)
			if (kmap[(c - kmin) * kper + l] == ks) { *level = l; return c; }
	return 0;
}

static void send_key(KeySym ks, int down)
{
	int lvl = 0, sl, kc = keycode_of(ks, &lvl);
	if (ks == XK_Shift_L || ks == XK_Shift_R) shift_m = down;
	if (ks == XK_Control_L || ks == XK_Control_R) ctrl_m = down;
	if (ks == XK_Alt_L || ks == XK_Alt_R) alt_m = down;
	if (!kc && nspare) {
		/* no key gives it: put it on a spare keycode (kept, so clients see the new mapping) */
		kc = spare[spare_next++ % nspare];
		for (int l = 0; l < kper; l++) kmap[(kc - kmin) * kper + l] = l < 2 ? ks : NoSymbol;
		XChangeKeyboardMapping(dpy, kc, kper, &kmap[(kc - kmin) * kper], 1);
		XSync(dpy, False);
		lvl = 0;
	}
	if (!kc) return;
	int shift = lvl == 1 && !shift_m && down ? keycode_of(XK_Shift_L, &sl) : 0;
	if (shift) XTestFakeKeyEvent(dpy, shift, True, 0);
	XTestFakeKeyEvent(dpy, kc, down ? True : False, 0);
	if (shift) XTestFakeKeyEvent(dpy, shift, False, 0);
}

JNIEXPORT void JNICALL FN(inserttofifoJNI)(JNIEnv *env, jobject thiz, jint what, jlong pto,
		jint a, jint b, jint updown, jint button)
{
	Window w = (Window) pto, root;
	int x, y;
	unsigned wd, ht, bw, depth;

	pthread_mutex_lock(&mx);
	if (!live()) { pthread_mutex_unlock(&mx); return; }
	if (what == 1) {	/* KEY: a keysym, or a char (bytes 0x80-0xff may come negative) */
		KeySym ks = a;
		if (a < 0) ks = a & 0xff;
		else if (a < 0x20) ks = 0xff00 | a;
		else if (a == 0x7f) ks = XK_Delete;
		else if (a > 0xff && a < 0xff00) ks = 0x1000000 | a;
		send_key(ks, b);
	} else if (what == 6) {	/* MOUSE */
		x = a < 0 ? 0 : a;
		y = b - tb < 0 ? 0 : b - tb;
		XTestFakeMotionEvent(dpy, -1, x, y, 0);
		if (button >= 1 && button <= 3) XTestFakeButtonEvent(dpy, button, updown ? True : False, 0);
		if (button == 4) {	/* wheel: updown 1 down (button 5), 0 up (button 4) */
			XTestFakeButtonEvent(dpy, updown ? 5 : 4, True, 0);
			XTestFakeButtonEvent(dpy, updown ? 5 : 4, False, 0);
		}
	} else if ((what == 3 || what == 4) && XGetGeometry(dpy, w, &root, &x, &y, &wd, &ht, &bw, &depth)) {
		if (what == 4)	/* MOVE, kept on screen so the title bar stays reachable */
			XMoveWindow(dpy, w, x + a < 0 ? 0 : x + a, y + b < 0 ? 0 : y + b);
		else		/* RESIZE */
			XResizeWindow(dpy, w, (int) wd + a < 1 ? 1 : wd + a, (int) ht + b < 1 ? 1 : ht + b);
	} else if (what == 2) {	/* DELETE: WM_DELETE_WINDOW when the window takes it, else kill */
		Atom del = XInternAtom(dpy, "WM_DELETE_WINDOW", False), *p = NULL;
		int n = 0, found = 0;
		if (XGetWMProtocols(dpy, w, &p, &n))
			for (int i = 0; i < n; i++) found |= p[i] == del;
		if (p) XFree(p);
		if (found) {
			XEvent e;
			memset(&e, 0, sizeof e);
			e.xclient.type = ClientMessage;
			e.xclient.window = w;
			e.xclient.message_type = XInternAtom(dpy, "WM_PROTOCOLS", False);
			e.xclient.format = 32;
			e.xclient.data.l[0] = del;
			e.xclient.data.l[1] = CurrentTime;
			XSendEvent(dpy, w, False, NoEventMask, &e);
		} else XKillClient(dpy, w);
	}
	XFlush(dpy);
	input_t = now();
	pthread_mutex_unlock(&mx);
}

JNIEXPORT jint JNICALL FN(getshiftmodeJNI)(JNIEnv *env, jobject thiz) { return shift_m; }
JNIEXPORT jint JNICALL FN(getctrlmodeJNI)(JNIEnv *env, jobject thiz) { return ctrl_m; }
JNIEXPORT jint JNICALL FN(getaltmodeJNI)(JNIEnv *env, jobject thiz) { return alt_m; }

JNIEXPORT void JNICALL FN(janussavekeyboardfocuswindowJNI)(JNIEnv *env, jobject thiz, jlong pwin)
{
	pthread_mutex_lock(&mx);
	if (live()) {
		if (pwin <= 1) XSetInputFocus(dpy, PointerRoot, RevertToPointerRoot, CurrentTime);
		else {
			XRaiseWindow(dpy, (Window) pwin);
			XSetInputFocus(dpy, (Window) pwin, RevertToPointerRoot, CurrentTime);
		}
		XFlush(dpy);
	}
	pthread_mutex_unlock(&mx);
}

/* ---- flags and counters ---- */

static jint take(int *flag)
{
	pthread_mutex_lock(&mx);
	int r = *flag;
	*flag = 0;
	pthread_mutex_unlock(&mx);
	return r;
}

JNIEXPORT jint JNICALL FN(rewriteflagJNI)(JNIEnv *env, jobject thiz) { return take(&rewrite_flag); }
JNIEXPORT jint JNICALL FN(bellflagJNI)(JNIEnv *env, jobject thiz) { return take(&bell_flag); }

JNIEXPORT jint JNICALL FN(getjanustrafficcounterJNI)(JNIEnv *env, jobject thiz)
{
	/* what Xvfb read and wrote (/proc/<pid>/io), less the images this library fetched */
	char path[64], line[128];
	long long sum = 0, v;
	pid_t p = xpid;
	if (p <= 0) return 0;
	snprintf(path, sizeof path, "/proc/%d/io", (int) p);
	FILE *f = fopen(path, "r");
	if (!f) return 0;
	while (fgets(line, sizeof line, f))
		if (sscanf(line, "rchar: %lld", &v) == 1 || sscanf(line, "wchar: %lld", &v) == 1) sum += v;
	fclose(f);
	sum -= own_bytes;
	return sum < 0 ? 0 : sum > 0x7fffffff ? 0x7fffffff : (jint) sum;
}

/* ---- windows ---- */

JNIEXPORT void JNICALL FN(janusbuildwindowarrayJNI)(JNIEnv *env, jobject thiz)
{
	Window r, p, *ch = NULL;
	unsigned n = 0;
	pthread_mutex_lock(&mx);
	nwins = 0;
	if (live() && XQueryTree(dpy, DefaultRootWindow(dpy), &r, &p, &ch, &n)) {
		int sw = DisplayWidth(dpy, 0), sh = DisplayHeight(dpy, 0);
		for (int i = (int) n - 1; i >= 0 && nwins < MAXW; i--) {	/* topmost first */
			XWindowAttributes wa;
			if (!XGetWindowAttributes(dpy, ch[i], &wa) || wa.map_state != IsViewable) continue;
			jwin *j = &wins[nwins];
			j->w = ch[i];
			j->x = wa.x + wa.border_width;
			j->y = wa.y + wa.border_width;
			j->wd = wa.width;
			j->ht = wa.height;
			if (j->x >= sw || j->y >= sh || j->x + j->wd <= 0 || j->y + j->ht <= 0) continue;
			j->unob = 1;
			for (int k = 0; k < nwins; k++)
				if (wins[k].x < j->x + j->wd && j->x < wins[k].x + wins[k].wd &&
						wins[k].y < j->y + j->ht && j->y < wins[k].y + wins[k].ht) j->unob = 0;
			window_name(ch[i], j->name, sizeof j->name);
			nwins++;
		}
	}
	if (ch) XFree(ch);
	pthread_mutex_unlock(&mx);
}

JNIEXPORT jstring JNICALL FN(getjanuswindowJNI)(JNIEnv *env, jobject thiz, jint i)
{
	char s[400];
	pthread_mutex_lock(&mx);
	if (i == 0 && nwins == 0) snprintf(s, sizeof s, "0 0 0 0 0 0 0 0 ");
	else if (i < 0 || i >= nwins) s[0] = 0;
	else	/* "count pwin x y width height shown unobscured name" */
		snprintf(s, sizeof s, "%d %lu %d %d %d %d 1 %d %s", nwins, (unsigned long) wins[i].w,
			wins[i].x, wins[i].y, wins[i].wd, wins[i].ht, wins[i].unob, wins[i].name);
	pthread_mutex_unlock(&mx);
	return s[0] ? jstr(env, s) : NULL;
}

JNIEXPORT void JNICALL FN(copyrealbmpJNI)(JNIEnv *env, jobject thiz, jobject bmp, jint i)
{
	jclass bc = (*env)->GetObjectClass(env, bmp);
	int bw = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	int bh = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	XImage *im = NULL;
	int x0, y0, cw, ch;

	pthread_mutex_lock(&mx);
	if (live() && i >= 0 && i < nwins) {
		jwin *j = &wins[i];
		int sw = DisplayWidth(dpy, 0), sh = DisplayHeight(dpy, 0);
		x0 = j->x < 0 ? 0 : j->x;
		y0 = j->y < 0 ? 0 : j->y;
		int x1 = j->x + j->wd, y1 = j->y + j->ht;	/* clipped to the screen and the bitmap */
		if (x1 > sw) x1 = sw;
		if (x1 > bw) x1 = bw;
		if (y1 > sh) y1 = sh;
		if (y1 > bh - tb) y1 = bh - tb;
		cw = x1 - x0;
		ch = y1 - y0;
		if (cw > 0 && ch > 0)
			im = XGetImage(dpy, j->w, x0 - j->x, y0 - j->y, cw, ch, AllPlanes, ZPixmap);
		if (im) own_bytes += 32 + (long) im->bytes_per_line * ch;
	}
	pthread_mutex_unlock(&mx);
	if (!im) return;

	jint *px = malloc(sizeof(jint) * cw * ch);
	for (int y = 0; y < ch; y++)
		for (int x = 0; x < cw; x++)
			px[y * cw + x] = 0xff000000 | (im->bits_per_pixel == 32
				? ((unsigned *) (im->data + y * im->bytes_per_line))[x] : XGetPixel(im, x, y));
	XDestroyImage(im);
	jintArray arr = (*env)->NewIntArray(env, cw * ch);
	if (arr) {
		(*env)->SetIntArrayRegion(env, arr, 0, cw * ch, px);
		(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"),
			arr, 0, cw, x0, y0 + tb, cw, ch);
		(*env)->DeleteLocalRef(env, arr);
	}
	free(px);
}
