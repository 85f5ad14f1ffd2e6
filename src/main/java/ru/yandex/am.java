/*
 * Keeps a two-level cache for map tiles. Tiles queued for storing are written to the store held in
 * F; tiles queued for loading are looked up first in F and then in on-disk cache files under
 * per-zoom directories. Callers enqueue through a(Tile, ay) and b(Tile, ay), both of which start a
 * single low-priority worker via g(). run() drains the two queues under lock h, then sleeps on
 * lock i until e(), f() or a(boolean) wakes it. Every load request is handed back to the renderer
 * E once it has been processed, whether or not data was found.
 */
package ru.yandex;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Disk cache of map tiles, served by a background worker thread.
 */
public final class am implements Runnable {
    // Whether the cache is enabled
    private boolean G = false;
    // Expected magic of a cache file header
    private static final int f;
    // Cache file header: magic followed by the format version
    private static final byte[] e = {89, 78, 68, 88, 1, 0};
    /**
     * Sixteen digit characters, indexed by a 4-bit value when b(Tile[]) writes path components and
     * the tile type into a file name.
     */
    private static final char[] g;
    // Current cache format version
    private static int q = 1;
    // Worker stopped
    public volatile boolean b;
    // Loading cancelled
    public volatile boolean c;
    // Store queue flush requested
    private boolean m;
    // Worker wake-up requested
    private boolean n;
    /**
     * Makes a(boolean) stop the worker at once even when a soft stop was asked for; a(boolean)
     * clears it after one use.
     */
    private boolean u;
    // Guards the request queues
    private final Object h = new Object();
    // Guards the worker thread
    private final Object i = new Object();
    // Tiles waiting to be stored
    private final ArrayList k = new ArrayList();
    // Tiles waiting to be loaded
    private final ArrayList l = new ArrayList();
    /**
     * Receives every load request back through b(Tile); its e() is asked to repaint after each
     * load batch.
     */
    private ay E;
    // Whether tiles may be stored
    public volatile boolean d;
    /**
     * Collects by OR the reload flag of each a(int, boolean) call, so one true survives later
     * false calls until c() clears it.
     */
    private boolean r;
    // Root directory of the cache
    private String o = "";
    /**
     * Current worker. run() loops only while this still refers to its own thread, so setting it to
     * null ends that worker at its next check.
     */
    private volatile Thread j;
    private volatile int s = 0;
    /**
     * When set, the worker yields between rounds instead of waiting on i; a(boolean) clears it.
     */
    private boolean t = false;
    // Length of the path prefix shared by all zoom levels
    private static int A;
    // Indexes of the requested tiles within the current cache file
    private int[] w = new int[600];
    /**
     * Scratch buffer for the 10-byte file header and the 6-byte index entries read in b(Tile[]).
     */
    private byte[] x = new byte[6000];
    /**
     * Buffer in which b(Tile[]) builds each cache file path before turning it into a String.
     */
    private final char[] y = new char[300];
    // Path prefix of the cache directory of each zoom level
    private final char[][] z = new char[24][];
    // Path depth of each zoom level
    private final int[] p;
    /**
     * File.separatorChar, placed between directory levels of the cache paths.
     */
    private final char v;
    /**
     * Context that d() uses to find the files directory; run() drops it when its initialisation
     * fails.
     */
    private Context D;
    /**
     * Store consulted before the cache files on load and written on each store flush.
     */
    private ah F;
    // Locale of the cached tiles
    private final String B;
    /**
     * When true, run() still drains the store queue but discards the batch without writing it.
     */
    private volatile boolean C;
    // Format version applied on reset when newer than the current one
    public static int a = -1;

    /**
     * Clears the tile's q path and passes the tile to E with true. Any throwable from the renderer
     * is swallowed, so one bad tile cannot stop the caller's loop; with no renderer set, nothing
     * happens.
     */
    private void b(Tile tile) {
        ay tileRenderer = E;
        if (tileRenderer != null) {
            tile.q = null;
            try {
                tileRenderer.a(tile, true);
            }
            catch (Throwable ignored) {
            }
        }
    }

    /**
     * Fills in data for tiles not found in F by reading the cache files, and returns the same
     * array, now reordered. The field buffers y, x and w are reused by every call; this works
     * because run() is the only caller.
     */
    private Tile[] b(Tile[] requests) throws IOException {
        if (requests == null || requests.length == 0) {
            return requests;
        }
        if (b) {
            return requests;
        }
        for (int index = 0; index < requests.length; index++) {
            char[] zoomPrefixPath = z[requests[index].zoom];
            System.arraycopy(zoomPrefixPath, 0, y, 0, zoomPrefixPath.length);
            int pathIndex = zoomPrefixPath.length;
            int zoomOctets = p[requests[index].zoom];
            int tileX = 0;
            int tileY = 0;
            int baseX = 0;
            int baseY = 0;
            // Digits of the tile number are taken 4 bits at a time from the top. With p[zoom] = 3
            // (zoom 8 to 11), mask starts at 256; for i = 600 and j = 300 the single pass gives
            // tileX = 2 and tileY = 1, so the file name gets "21" and the offsets inside the file
            // are 88 and 44.
            int mask = 1 << (zoomOctets - 1) * 4;
            for (int level = 0; level < zoomOctets - 2; level++) {
                tileX = (requests[index].i - baseX) / mask;
                tileY = (requests[index].j - baseY) / mask;
                baseX += tileX * mask;
                baseY += tileY * mask;
                mask >>= 4;
                // Every pass but the last writes a directory level of two digits plus the
                // separator; the last pass's digits become the start of the file name after the
                // loop. With p[zoom] of 1 or 2 the loop does not run, and the name starts with
                // "00".
                if (level < zoomOctets - 3) {
                    y[pathIndex++] = g[tileX];
                    y[pathIndex++] = g[tileY];
                }
                if (level < zoomOctets - 3) {
                    y[pathIndex++] = v;
                }
            }
            y[pathIndex++] = g[tileX];
            y[pathIndex++] = g[tileY];
            // Interleave the bits of the offsets within the file
            tileX = requests[index].i - baseX;
            tileY = requests[index].j - baseY;
            tileX = (tileX | tileX << 8) & 0xff00ff;
            tileY = (tileY | tileY << 8) & 0xff00ff;
            tileX = (tileX | tileX << 4) & 0xf0f0f0f;
            tileY = (tileY | tileY << 4) & 0xf0f0f0f;
            tileX = (tileX | tileX << 2) & 0x33333333;
            tileY = (tileY | tileY << 2) & 0x33333333;
            tileX = (tileX | tileX << 1) & 0x55555555;
            tileY = (tileY | tileY << 1) & 0x55555555;
            // Each spread step moves the bits of the 8-bit offset onto even positions, and y is
            // shifted onto the odd ones. For offsets 88 and 44 the interleaved index is 6624, so
            // the tile's 6-byte index entry sits at position 39744.
            int tilePosition = (tileY << 1 | tileX) * 6;
            // The last character is the low 4 bits of the tile type, so tiles of different types
            // at the same place use different files.
            y[pathIndex++] = g[requests[index].type & 15];
            requests[index].q = String.valueOf(y, 0, pathIndex);
            requests[index].o = tilePosition;
        }
        // Insertion sort that puts tiles sharing a file next to each other and, inside one file,
        // in index order. Two paths of equal length that match on every character after index A
        // count as the same file and are ordered by o; otherwise String order decides.
        for (int outer = 0; outer < requests.length; ++outer) {
            int pos = outer;
            while (pos > 0) {
                String previous = requests[pos - 1].q;
                String current = requests[pos].q;
                boolean samePrefix = true;
                int charIndex = previous.length();
                if (charIndex == current.length()) {
                    while (--charIndex > A) {
                        if (previous.charAt(charIndex) == current.charAt(charIndex)) continue;
                        samePrefix = false;
                        break;
                    }
                } else {
                    samePrefix = false;
                }
                boolean result = samePrefix ? requests[pos - 1].o > requests[pos].o : requests[pos - 1].q.compareTo(requests[pos].q) > 0;
                if (!result) break;
                Tile shiftedTile = requests[pos];
                requests[pos] = requests[pos - 1];
                requests[pos - 1] = shiftedTile;
                --pos;
            }
        }
        String previousPath = null;
        for (int index = 0; index < requests.length; ++index) {
            String currentPath = requests[index].q;
            // Thanks to the sort, a path equal to the previous one was already handled while its
            // file was open, so it is skipped.
            if (currentPath.equals(previousPath)) continue;
            File cacheFile = new File(requests[index].q);
            if (cacheFile.exists()) {
                RandomAccessFile reader = new RandomAccessFile(cacheFile, "r");
                try {
                    // Bytes 0, 4 and 6 of the header give the magic, the version and the index
                    // start used below; a file whose magic differs from f is left unread.
                    reader.readFully(x, 0, 10);
                    int magic = Utils.a(x, 0);
                    int fileVersion = Utils.b(x, 4);
                    if (magic == f) {
                        // An older file version other than 1 lowers q and sets the reload flag
                        // through a(int, boolean).
                        if (fileVersion != 1 && fileVersion < q) {
                            a(fileVersion, true);
                        }
                        int indexOffset = Utils.a(x, 6);
                        int count = 0;
                        // Only tiles of this file that have no data yet from F are read; their
                        // positions in requests are kept in w.
                        for (int entryIndex = 0; entryIndex < requests.length; ++entryIndex) {
                            if (requests[entryIndex].q.compareTo(currentPath) != 0) continue;
                            if (requests[entryIndex].e() == null) {
                                w[count++] = entryIndex;
                                // w doubles as soon as it fills, so the next w[count] write always
                                // has room.
                                if (count >= w.length) {
                                    int[] grown = new int[w.length << 1];
                                    System.arraycopy(w, 0, grown, 0, w.length);
                                    w = grown;
                                }
                                reader.seek((long) (requests[entryIndex].o + indexOffset));
                                try {
                                    reader.readFully(x, 0, 6);
                                }
                                catch (Exception ex) {
                                    // A failed index read returns at once, leaving the remaining
                                    // tiles without data.
                                    return requests;
                                }
                                int dataOffset = Utils.a(x, 0);
                                int dataLength = Utils.b(x, 4);
                                requests[entryIndex].n = dataOffset;
                                requests[entryIndex].p = dataLength;
                            }
                        }
                        // Sorting the collected tiles by their data offset n lets the data be read
                        // front to back in one pass over the file.
                        for (int sorted = 0; sorted < count; ++sorted) {
                            int pos = sorted;
                            while (pos > 0) {
                                if (requests[w[pos - 1]].n > requests[w[pos]].n) {
                                    int swapIndex = w[pos];
                                    w[pos] = w[pos - 1];
                                    w[pos - 1] = swapIndex;
                                    --pos;
                                    continue;
                                }
                                break;
                            }
                        }
                        for (int entry = 0; entry < count; ++entry) {
                            Tile targetTile;
                            try {
                                targetTile = requests[w[entry]];
                            }
                            catch (Exception ex) {
                                continue;
                            }
                            // A data offset of 0 or less means the file holds no entry for this
                            // tile, and it is skipped.
                            if (targetTile.n > 0) {
                                reader.seek((long) targetTile.n);
                                byte[] payload;
                                try {
                                    // If the allocation fails, the garbage collector is asked
                                    // twice and the thread sleeps 250 ms before one retry; a
                                    // second OutOfMemoryError reaches run(), which catches Error
                                    // and ignores it.
                                    payload = new byte[targetTile.p + 38];
                                }
                                catch (OutOfMemoryError oom) {
                                    System.gc();
                                    System.gc();
                                    try {
                                        Thread.sleep(250L);
                                    }
                                    catch (Exception ignored) {}
                                    payload = new byte[targetTile.p + 38];
                                }
                                int dataLength = targetTile.p;
                                // The first 38 bytes form a header built here, with the current
                                // version q at offset 24 and the data length at offset 34; the p
                                // data bytes from the file follow it.
                                Utils.a(Tile.a, payload, 0);
                                Utils.b(1, payload, 4);
                                Utils.b(1, payload, 6);
                                System.arraycopy(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, payload, 8, 16);
                                Utils.b(q, payload, 24);
                                Utils.a(0, payload, 26);
                                Utils.a(1, payload, 30);
                                Utils.a(dataLength, payload, 34);
                                // RandomAccessFile.read may return fewer bytes than asked, so
                                // reading repeats until the buffer is full; reaching end of file
                                // first returns with the later tiles unread.
                                int bytesRead = reader.read(payload, 38, payload.length - 38);
                                while (bytesRead + 38 < payload.length) {
                                    int additional = reader.read(payload, bytesRead + 38, payload.length - bytesRead - 38);
                                    if (additional == -1) {
                                        return requests;
                                    }
                                    bytesRead += additional;
                                }
                                targetTile.a(payload);
                            }
                        }
                    }
                }
                finally {
                    // The file is closed in every case, including the early returns above.
                    try {
                        reader.close();
                    }
                    catch (Exception ignored) {}
                }
            }
            previousPath = currentPath;
        }
        return requests;
    }

    private void g() {
        // The check and the start happen under lock i, so two callers cannot start two workers;
        // priority 1 is Thread.MIN_PRIORITY.
        synchronized (i) {
            if (j == null) {
                j = new Thread(this);
                j.setPriority(1);
                j.start();
            }
        }
    }

    /**
     * Hands every queued load request back to the renderer without loading it; run() uses this
     * when the worker ends. The queue itself is not cleared.
     */
    private void h() {
        synchronized (h) {
            if (l == null) {
                return;
            }
            if (l.isEmpty()) {
                return;
            }
            int count = l.size();
            for (int index = 0; index < count; ++index) {
                b((Tile) l.get(index));
            }
        }
    }

    /**
     * Relative cache path: "data/cache/", the locale B, then "200" or "100" depending on Tile.j().
     */
    private String i() {
        StringBuilder sb = new StringBuilder();
        sb.append("data/cache/");
        sb.append(B);
        sb.append("/");
        sb.append(Tile.j() ? "200" : "100");
        return sb.toString();
    }

    public String a() {
        // The root is fetched through d() only while o is null or empty.
        if (o == null || o.equals("")) {
            d();
        }
        String path = o + i();
        return o + i();
    }

    /**
     * Stops the worker. A hard stop (immediate, or u set) clears j and sets b, so the loop ends at
     * its next check; a soft stop only sets c, which lets run() finish the current store batch and
     * then break. The old worker is returned so a caller can wait for it.
     */
    public Thread a(boolean immediate) {
        Thread previousWorker;
        synchronized (i) {
            previousWorker = j;
            t = false;
            if (immediate || u) {
                j = null;
                b = true;
            } else {
                c = true;
            }
            if (u) {
                u = false;
            }
            i.notifyAll();
        }
        return previousWorker;
    }

    /**
     * Sets the version, writes it into the header template e at offset 4, and ORs reload into r.
     */
    public void a(int newVersion, boolean reload) {
        q = newVersion;
        Utils.b(newVersion, e, 4);
        r = r | reload;
    }

    public void a(Context context) {
        this.D = context;
        c();
    }

    public void a(ay renderer) {
        this.E = renderer;
    }

    /**
     * Writes one tile to F, keyed by tile.i() with tile.e() as the data; run() calls this for each
     * tile of a store batch.
     */
    public void a(Tile tile) {
        String string2 = tile + " " + tile.i() + " " + tile.p;
        this.F.a(tile.i(), tile.e());
    }

    /**
     * Queues a tile for storing. It is dropped silently when ch.d() holds and the renderer has no
     * API key, when e() is null, under 8 bytes or 65536 bytes and over, when the coordinates are
     * out of range, or when d has turned storing off.
     */
    public void a(Tile request, ay renderer) {
        if (ch.d() && renderer.e().getApiKey() == null) {
            return;
        }
        if (request.e() == null || request.e().length < 8 || request.e().length >= 65536) {
            return;
        }
        int tileX = request.i;
        int tileY = request.j;
        int zoom = request.zoom;
        int maxIndex;
        boolean validCoordinates = false;
        // Valid coordinates satisfy 0 ≤ i, j < 2 << zoom with zoom from 0 to 23; at zoom 3 that
        // bound is 16.
        if (tileX >= 0 && tileY >= 0 && zoom >= 0 && zoom < 24 && tileX < (maxIndex = 2 << zoom) && tileY < maxIndex) {
            validCoordinates = true;
        }
        if (!validCoordinates || !d) {
            return;
        }
        Bitmap bitmap = null;
        try {
            bitmap = request.g();
        }
        catch (Throwable ignored) {}
        // A tile with no bitmap is kept only when its e flag is set.
        if (bitmap == null && !request.e) {
            return;
        }
        synchronized (h) {
            k.add(request);
        }
        g();
    }

    /**
     * Fills each tile from F, using tile.i() as the key. run() calls this before the cache files;
     * a tile still without data afterwards goes on to the file lookup.
     */
    public void a(Tile[] requests) {
        for (Tile tile : requests) {
            byte[] storedData = F.a(tile.i());
            tile.a(storedData);
        }
    }

    public char b() {
        return this.v;
    }

    public void b(Tile request, ay renderer) {
        // When the worker is stopped, or ch.d() holds with no API key, the tile goes straight back
        // to the renderer through b(Tile).
        if (b || ch.d() && renderer.e().getApiKey() == null) {
            b(request);
            return;
        }
        synchronized (h) {
            int tileX = request.i;
            int tileY = request.j;
            int zoom = request.zoom;
            int type = request.type;
            int count = l.size();
            for (int index = 0; index < count; ++index) {
                Tile tile = (Tile) l.get(index);
                // If a request with the same i, j, zoom and type is already queued, this one is
                // dropped and never handed back to the renderer, so no tile is read twice.
                if (tile.i == tileX && tile.j == tileY && tile.zoom == zoom && tile.type == type) {
                    return;
                }
            }
            l.add(request);
        }
        g();
    }

    public void b(boolean isEnabled) {
        // Only a change of the flag has an effect: the worker is stopped at once, and the queues
        // and tables are reset.
        if (G != isEnabled) {
            G = isEnabled;
            a(true);
            c();
        }
    }

    public void c() {
        d = true;
        b = false;
        n = false;
        m = false;
        k.clear();
        l.clear();
        // p[zoom] counts the powers of 256 (1, 256, 65536, ...) below 4 << (2·zoom): zoom 3 gives
        // a limit of 256 and p = 1, zoom 4 gives 1024 and p = 2, and zoom 10 gives 2^22 and p = 3.
        for (int zoom = 0; zoom < 24; ++zoom) {
            int count = 0;
            long tileLimit = 4L << (zoom << 1);
            long threshold = 1L;
            while (threshold < tileLimit) {
                ++count;
                threshold <<= 8;
            }
            p[zoom] = count;
        }
        c = false;
        r = false;
        int version = a;
        // A version placed in the static a that is newer than q is applied here, with reload set.
        if (version > q) {
            a(version, true);
        }
    }

    public synchronized void d() {
        // The cache root is the absolute path of the context's files directory.
        File filesDir = D.getFilesDir();
        this.o = filesDir.getAbsolutePath();
    }

    /**
     * Makes the worker flush the store queue on its next round and wakes it.
     */
    public void e() {
        synchronized (i) {
            m = true;
            n = true;
            i.notifyAll();
        }
    }

    /**
     * Wakes the worker without forcing a flush.
     */
    public void f() {
        synchronized (i) {
            n = true;
            i.notifyAll();
        }
    }

    @Override
    public void run() {
        // Builds the per-zoom path prefixes "<root>cache<sep><zoom><sep>" and A, the index after
        // which path comparisons in b(Tile[]) start. If this fails, the worker marks itself
        // stopped, drops pending stores and hands pending loads back.
        try {
            this.d();
            for (int level = 0; level < this.z.length; ++level) {
                this.z[level] = (this.o + "cache" + this.v + level + this.v).toCharArray();
            }
            A = this.z[0].length - 2;
            this.m = false;
            this.d = true;
        }
        catch (Throwable throwable) {
            if (this.k != null) {
                this.k.clear();
            }
            this.j = null;
            this.D = null;
            this.b = true;
            this.h();
            return;
        }
        long lastFlushTimestamp = System.currentTimeMillis();
        while (this.j == Thread.currentThread() && !this.b) {
            Tile[] storeBatch;
            Tile[] loadBatch;
            synchronized (this.h) {
                // Stores are flushed when loads are waiting and at least 10 stores are queued;
                // when no loads wait, any queued store is flushed once more than 15 s have passed
                // since the last flush; e() forces a flush either way. For example, 3 queued
                // stores with an empty load queue are flushed 15 s after the previous flush.
                boolean shouldFlush = !this.l.isEmpty() ? this.k.size() >= 10 : this.k.size() > 0 && System.currentTimeMillis() - lastFlushTimestamp > 15000L;
                if (shouldFlush || this.m) {
                    this.m = false;
                    storeBatch = new Tile[this.k.size()];
                    this.k.toArray(storeBatch);
                    this.k.clear();
                } else {
                    storeBatch = null;
                }
                int loadCount = this.l.size();
                // While c is set, loads stay queued.
                if (!this.c && loadCount > 0) {
                    loadBatch = new Tile[loadCount];
                    this.l.toArray(loadBatch);
                    this.l.clear();
                } else {
                    loadBatch = null;
                }
            }
            if (!this.C && storeBatch != null && storeBatch.length > 0) {
                try {
                    for (int index = 0; index < storeBatch.length; ++index) {
                        this.a(storeBatch[index]);
                    }
                }
                catch (Exception ex) {
                    // A failure while storing turns storing off by clearing d, so a(Tile, ay)
                    // rejects all later stores.
                    this.d = false;
                }
                catch (Error error) {
                    this.d = false;
                }
                lastFlushTimestamp = System.currentTimeMillis();
            }
            // A soft stop from a(boolean) ends the loop here, after the store batch but before any
            // loads.
            if (this.c) break;
            if (loadBatch != null) {
                try {
                    this.a(loadBatch);
                    ArrayList<Tile> missingTiles = new ArrayList<Tile>(loadBatch.length);
                    for (int index = 0; index < loadBatch.length; ++index) {
                        // Tiles found in F are fed their data and bn tiles are skipped. Any other
                        // tile with non-negative i and j goes to the file lookup, and the rest are
                        // given TiledSurface.c.
                        if (loadBatch[index].e() != null && loadBatch[index].e().length != 0) {
                            loadBatch[index].u = false;
                            loadBatch[index].a(loadBatch[index].e());
                            continue;
                        }
                        if (loadBatch[index] instanceof bn) {
                            continue;
                        }
                        loadBatch[index].u = true;
                        if (loadBatch[index].i >= 0 && loadBatch[index].j >= 0) {
                            missingTiles.add(loadBatch[index]);
                            continue;
                        }
                        loadBatch[index].a(TiledSurface.c);
                    }
                    if (missingTiles.size() > 0) {
                        this.b(missingTiles.toArray(new Tile[0]));
                    }
                }
                catch (Exception ex) {
                    this.d = false;
                }
                catch (Error ignored) {
                }
                // Every tile of the batch goes back to the renderer, found or not, in reverse
                // order; one repaint is then requested for the whole batch.
                for (int index = loadBatch.length - 1; index >= 0; --index) {
                    this.b(loadBatch[index]);
                }
                this.E.e().notifyRepaint();
            }
            if (!this.b && !this.c) {
                synchronized (this.i) {
                    // The worker sleeps until e(), f() or a(boolean) notifies it, unless a wake-up
                    // already came in since the last round (n) or t asks it to keep running; n is
                    // cleared either way.
                    if (!this.n && !this.t) {
                        try {
                            this.i.wait();
                        }
                        catch (InterruptedException ignored) {}
                    } else {
                        Thread.yield();
                    }
                    this.n = false;
                }
            }
        }
        if (this.k != null) {
            this.k.clear();
        }
        synchronized (this.i) {
            // Only the thread still named in j clears it, so a newer worker started after a hard
            // stop keeps running.
            if (this.j == Thread.currentThread()) {
                this.j = null;
                this.b = true;
            }
        }
        this.c = false;
        this.h();
    }

    public am(Context context, String locale) {
        // p must be allocated before a(context), because c() fills it.
        if (locale == null) {
            locale = "ru-RU";
        }
        this.F = new ah(context);
        this.j = null;
        this.B = locale;
        this.v = File.separatorChar;
        this.D = context;
        this.d();
        this.p = new int[24];
        this.a(context);
    }

    static {
        // f is read from the start of the header template e, and the magic of each cache file is
        // compared against it.
        f = Utils.a(e, 0);
        g = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }
}
