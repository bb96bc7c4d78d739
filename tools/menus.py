"""Writes the menu files menu01..03.bin, the placeholder art they name, arrows.spr,
level_select_panel.spr and the texts (hdr) from the description below. The format is the one
MenuScreen reads. Run: python3 tools/menus.py"""
import os, struct, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from spr import spr, palette, write

# ---- Bytes of the format ----
UP, DOWN, LEFT, RIGHT, FIRE, BACK, OK = range(7)  # key bit index a command fires on (BACK: right soft, OK: left soft)
SEL = (OK, FIRE)  # select: the left soft key, and fire on pages that do not turn it into the left soft key
VIS, TID, TIDX, STYLE, FRAME = 0, 3, 5, 7, 2  # patch offsets (past the type byte): visible, text id, index, style, frame


def cmd(kind, arg, keys, extra=None):
    out = []
    for k in keys if isinstance(keys, tuple) else (keys,):
        out += [kind | k << 4, arg] + ([] if extra is None else [extra])
    return out


def go(page, keys=SEL): return cmd(1, page, keys)           # go to page
def act(n, keys=SEL): return cmd(6, n, keys)                # activation n
def put(i, v, keys=SEL): return cmd(7, v, keys, i)         # state[i] = v


def keys(cmds, l=0, r=0, u=0, d=0, toggle=255):
    """A selectable entry's key table: toggle id, cursor steps (left, right, up, down), commands."""
    packed = toggle << 24 | (l & 63) | (r & 63) << 6 | (u & 63) << 12 | (d & 63) << 18
    return struct.pack('<IB', packed, len(cmds)) + bytes(cmds)


def lit(item, off, *b): return bytes([item, off, len(b)]) + bytes(b)    # patch with literal bytes
def ctr(item, off, n, c): return bytes([item, off, 128 | n, c])         # patch n bytes from counter c
def tid(item, t): return lit(item, TID, t >> 8, t & 255)
def plist(ps): return bytes([len(ps)]) + b''.join(ps)
def node(kind, x, y, w, h): return bytes([kind]) + struct.pack('<4H', x, y, w, h)
def one(item, x, y, w, h, align=0): return node(2, x, y, w, h) + bytes([item, align])   # align 0 left, 1 right, 2 centre


def box(x, y, w, h, kids, item=None, hl=None):
    head = bytes([n for n in (item, hl) if n is not None])
    return node((item is not None) << 7 | (hl is not None) << 6, x, y, w, h) + bytes([len(kids)]) + head + b''.join(kids)


def use(tpl, x, y, patches=(), table=None):
    """A template instance; with a key table it is a selectable entry."""
    return node(3 | (table is not None) << 7, x, y, 0, 0) + bytes([tpl]) + plist(patches) + (table or b'')


class Menu:
    def __init__(self, sprites):
        self.sprites, self.items, self.tpls, self.pages = sprites, [], [], {}
        self.none = self.rect(1, 1, (0, 0, 0), (0, 0, 0), 0)
        self.bg = self.rect(176, 220, (0, 0, 32), (0, 0, 32))
        self.foot = self.rect(176, 18, (24, 24, 56), (70, 70, 120))
        self.panel = self.rect(164, 150, (0, 0, 40), (90, 130, 220))
        self.hl = self.rect(150, 18, (40, 70, 140), (140, 200, 255))
        self.btxt = self.text(0, w=150)
        self.button = self.tpl(box(0, 0, 150, 18, [one(self.btxt, 0, 1, 150, 17, 2)], hl=self.hl), [lit(self.btxt, STYLE, 1)])
        self.oval = self.text(14)
        self.option = self.tpl(box(0, 0, 150, 18, [one(self.btxt, 6, 1, 100, 17), one(self.oval, 100, 1, 44, 17, 1)], hl=self.hl),
                               [lit(self.btxt, STYLE, 1), lit(self.oval, STYLE, 1)])
        self.empty = self.tpl(one(self.none, 0, 0, 1, 1))

    def item(self, *b):
        b = bytes(b)
        if b not in self.items:
            self.items.append(b)
        return self.items.index(b)

    def rect(self, w, h, fill, border, vis=1): return self.item(5, vis, w, h, *fill, *border, 0, 0, 0, 0, 0)
    def text(self, t, font=1, style=0, w=176, h=17, idx=0): return self.item(7, 1, w, h, t >> 8, t & 255, idx, font, style)
    def paged(self, t, w, h, idx=0, style=0): return self.item(8, 1, w, h, t >> 8, t & 255, idx, 1, style, 0, 0, 0, 0)

    def tpl(self, draw, patches=()):
        t = b'\0' + plist(patches) + draw
        if t not in self.tpls:
            self.tpls.append(t)
        return self.tpls.index(t)

    # ---- Building blocks of pages ----
    def title(self, t, y=4): return one(self.text(t, 0, 1), 0, y, 176, 17, 2)
    def line(self, t, y, style=0, idx=0): return one(self.text(t, style=style, idx=idx), 0, y, 176, 17, 2)

    def dyn(self, item, x, y, w, h, align=0, id=None, idx=None, vis=None, frame=None):
        """An item whose text id, text index, visible flag or frame come from counters."""
        fields = [(TID, 2, id), (TIDX, 1, idx), (VIS, 1, vis), (FRAME, 1, frame)]
        return use(self.tpl(one(item, 0, 0, w, h, align)), x, y, [ctr(item, o, n, c) for o, n, c in fields if c is not None])

    def list(self, y, rows, back=(), step=20):
        """A column of buttons (label, commands); each also takes back. Up/left and down/right step, wrapping."""
        n = len(rows)
        return [use(self.button, 13, y + i * step, [tid(self.btxt, t)], keys(c + list(back), *[-1 if i else n - 1, 1 if i < n - 1 else 1 - n] * 2))
                for i, (t, c) in enumerate(rows)]

    def options(self, y, toggles, done, back):
        """Toggle rows (label, counter, toggle id) and a done button. Up, down and select change a
        toggle (MenuScreen's mask 83), so left and right move the cursor."""
        n = len(toggles) + 1
        steps = lambda i: dict(l=-1 if i else n - 1, r=1 if i < n - 1 else 1 - n)
        rows = [use(self.option, 13, y + i * 20, [tid(self.btxt, t), ctr(self.oval, TIDX, 1, c)], keys(back, toggle=g, **steps(i)))
                for i, (t, c, g) in enumerate(toggles)]
        return rows + [use(self.button, 13, y + len(toggles) * 20, [tid(self.btxt, 3)], keys(done + back, **steps(n - 1)))]

    def keys(self, cmds): return use(self.empty, 0, 0, (), keys(cmds))   # the key table of a page without a cursor

    def page(self, ids, kids, soft=(0, 13), counters=(), bg=True):
        cursor = sum(k[0] == 0x83 for k in kids)  # selectable entries; a lone one is a page's key table
        cursor = cursor if cursor > 1 else 0
        table = b''.join(struct.pack('<BBi', c, f, v) for c, f, v in counters)
        head = bytes([1, 3, 0, soft[0], 0, soft[1], self.foot, 0, cursor, len(table)]) + table + bytes(4)
        for i in ids if isinstance(ids, tuple) else (ids,):
            self.pages[i] = head + box(0, 0, 176, 220, kids, self.bg if bg else None)

    def build(self, name, default, stub):
        pages = [self.pages.get(i, self.pages[stub]) for i in range(max(self.pages) + 1)]
        assert len(self.items) < 255 and len(self.tpls) < 256
        pt = 20
        tt = pt + 1 + 2 * len(pages)
        pos, starts = tt + 2 * len(self.tpls), []
        for b in self.tpls + pages:
            starts.append(pos)
            pos += len(b)
        ib, offs, at = pos, [], 2 * len(self.items)
        for b in self.items:
            offs.append(at)
            at += len(b)
        ft = ib + at
        sl = ft + 24
        out = struct.pack('<xxHHHHxxHxxB3x', pt, tt, ib, ft, sl, default)
        out += bytes([len(pages)]) + struct.pack('<%dH' % len(pages), *starts[len(self.tpls):])
        out += struct.pack('<%dH' % len(self.tpls), *starts[:len(self.tpls)]) + b''.join(self.tpls + pages)
        out += struct.pack('<%dH' % len(offs), *offs) + b''.join(self.items)
        out += bytes([0, 14, 0, 0, 0, 0]) * 4  # fonts 0..3: sprite 0, line height 14
        out += bytes([len(self.sprites)]) + b''.join(a.encode() + b'\0' + p.encode() + b'\0\0' for a, p in self.sprites)
        assert len(out) < 65536
        write(name, out)


FONT = ('/menufont.spr', '')
# counters bound to state[i] use id 40 + i
def bound(*idx): return [(40 + i, 64, i) for i in idx]


# ---- Menu 1: the main menus ----
m = Menu([FONT, ('/menulogo.spr', '/menulogopal.bin'), ('/menuships.spr', '')])
L = m.list
logo = one(m.item(1, 1, 1, 0, 0), 40, 26, 96, 24)
main = [(7, go(2)), (8, put(5, 0) + go(27)), (9, go(25)), (10, go(21)), (11, go(16))]
m.page(0, [m.title(4), logo] + L(60, main, go(16, BACK)), (51, 11))
m.page(1, [m.title(4), logo] + L(60, [(12, act(0)), main[0]] + main[2:], go(16, BACK)), (51, 11))
# 2: the campaign entry sets state[16] = 1 first, so showLevels takes it through the gate (page 5)
m.page(2, [m.title(32)] + L(40, [(19, act(4)), (29, put(16, 1) + act(5)), (33, go(3)), (13, go(0))], go(0, BACK)), (51, 13))
m.page(3, [m.title(33)] + L(40, [(30, act(6)), (31, act(7)), (13, go(2))], go(2, BACK)), (51, 13))
locked = [(34, act(23)), (35, act(20)), (13, act(8))]
m.page(4, [m.title(33), m.line(36, 30, 2)] + L(60, locked, act(8, BACK)), (51, 13))
m.page(5, [m.title(29), m.line(37, 30, 2)] + L(60, locked, act(8, BACK)), (51, 13))
m.page(6, [m.title(29)] + L(40, [(12, act(0)), (38, act(1)), (13, go(2))], go(2, BACK)), (51, 13))
# 7: the text page of startMenu: title state[2], text state[3] + state[17]; its soft keys run its actions
m.page(7, [m.dyn(m.text(0, 0, 1), 0, 4, 176, 17, 2, id=42),
           m.dyn(m.paged(0, 160, 168), 8, 28, 160, 168, id=43, idx=57),
           m.keys(act(18, OK) + act(19, BACK))], (5, 13), counters=bound(2, 3, 17))
# 8: ship select: name state[4], picture frame and text by ship state[22], stats state[19..21]
ship, arrow = m.item(1, 1, 2, 0, 0), [m.text(86), m.text(87)]
desc = m.paged(47, 160, 56)
m.page(8, [m.title(50), m.dyn(m.text(0, style=1), 0, 24, 176, 17, 2, id=44),
           m.dyn(ship, 72, 46, 32, 20, frame=62),
           m.dyn(arrow[0], 50, 48, 10, 17, vis=107), m.dyn(arrow[1], 118, 48, 10, 17, vis=108)]
       + [m.dyn(m.text(20, style=4), 0, 72 + i * 15, 176, 17, 2, idx=59 + i) for i in range(3)]
       + [m.dyn(desc, 8, 120, 160, 56, idx=62), m.line(52, 182, 2),
          m.keys(act(16, RIGHT) + act(17, LEFT) + act(12, OK) + act(22, UP) + go(11, BACK))],
       (88, 13), counters=bound(4, 19, 20, 21, 22))
# 9: name entry (showPage sets state[2] = 42, state[3] = 54); state[16] = 1 marks the name as given
m.page(9, [m.dyn(m.text(0, 0, 1), 0, 4, 176, 17, 2, id=42),
           m.dyn(m.text(0), 0, 60, 176, 17, 2, id=43), m.line(55, 84, 1),
           m.keys(put(16, 1) + act(9) + go(2, BACK))], (5, 13), counters=bound(2, 3))
# 10: world select, cursor = world (counter 103); 114 tells whether the world is open
m.page(10, [m.title(43), m.dyn(m.text(168, style=3), 0, 22, 176, 17, 2, idx=103)]
       + L(44, [(61 + w, act(10) + go(2, BACK)) for w in range(4)])
       + [m.line(67, 130), m.line(68, 146), m.dyn(m.text(134), 0, 162, 176, 17, 2, idx=114)],
       (51, 13), [(114, 0, 1), (103, 64, 6)])
# 11: level select: five cards (draw node align >> 2 = level + 1); an entry sets state[7], then 11
cardhl = m.rect(150, 26, (255, 220, 0), (255, 255, 255))
card = [m.tpl(box(0, 0, 150, 26, [one(m.none, 2, 2, 146, 22, k + 1 << 2)], hl=cardhl)) for k in range(5)]
m.page(11, [m.title(95)] + [use(card[k], 13, 24 + k * 29, (), keys(put(7, k) + act(11) + go(10, BACK), -1, 1, -1 if k else 0, 1 if k < 4 else 0))
                            for k in range(5)]
       + [m.dyn(m.text(172, style=1), 0, 170, 176, 17, 2, vis=120, idx=105), m.line(68, 185, 2)],
       (51, 13))
m.page(12, [m.title(84), m.dyn(m.text(176, style=1), 0, 40, 176, 17, 2, idx=52), m.line(89, 70), m.line(75, 90),
            m.keys(act(13, SEL + (BACK,)))], (5, 0), counters=bound(12))
m.page(13, [m.title(95), m.dyn(m.text(180, style=1), 0, 60, 176, 17, 2, idx=121), m.keys(act(24, SEL + (BACK,)))], (5, 0))
m.page(14, [m.title(4), m.keys(go(0, SEL + (BACK,)))])
m.page(16, [m.title(39)] + L(60, [(1, act(2)), (2, go(0))], go(0, BACK)), (51, 2))
m.page(18, [m.title(40), m.line(89, 60), m.line(75, 80), m.keys(act(21, SEL) + go(11, BACK))], (5, 13))
for k in range(3):  # 21..23: help, paged with left/right; up/down or the left soft key change the page
    m.page(21 + k, [m.title(76 + k), one(m.paged(56 + k, 160, 84), 8, 28, 160, 84)] + ([m.line(96, 160, 2)] if k == 2 else [])
           + [m.keys(go(21 + (k + 1) % 3, (OK, FIRE, DOWN)) + go(21 + (k + 2) % 3, UP) + go(0, BACK))], (85, 13))
m.page((25, 26), [m.title(9), m.line(97, 22, 2)] + m.options(44, [(16, 0, 6), (17, 1, 7), (18, 2, 8)], act(15), act(15, BACK)),
       (51, 13), [(0, 64 | 2, 1), (1, 64 | 2, 18), (2, 64 | 2, 23)])
# 27: new high score (initials typed into the new row, 14 takes them) or the table seen from the main menu (25)
# 28: both tables, left and right pick state[5]; texts 114 and 122 with index = row
table = lambda: [one(m.item(12, 1, 1, 0, 1, 2, *struct.pack('>i', r + 1)), 30, 44 + r * 17, 20, 17) for r in range(8)] + \
    [one(m.text(114, idx=r), 50, 44 + r * 17, 40, 17) for r in range(8)] + \
    [one(m.text(122, idx=r), 90, 44 + r * 17, 56, 17, 1) for r in range(8)]
m.page(27, [m.title(8), m.dyn(m.text(30, style=3), 0, 22, 176, 17, 2, idx=122)] + table()
       + [m.keys(act(14) + act(25, BACK))], (0, 79))
m.page(28, [m.title(8), m.dyn(m.text(30, style=3), 0, 22, 176, 17, 2, idx=122)] + table()
       + [m.line(90, 184, 2), m.keys(put(5, 0, LEFT) + go(28, LEFT) + put(5, 1, RIGHT) + go(28, RIGHT) + go(0, SEL + (BACK,)))],
       (0, 13), counters=[(122, 64, 5)])
m.build('menu01.bin', 0, 14)

# ---- Menu 2: the start page (features on: page 1 shows as 2); it sets state[1], then 0 goes on ----
m = Menu([FONT, ('/menulogo.spr', '/menulogopal.bin')])
m.page((0, 1, 2), [m.title(4), one(m.item(1, 1, 1, 0, 0), 40, 30, 96, 24), m.line(92, 70)]
       + m.list(100, [(1, put(1, 1) + act(0)), (2, put(1, 0) + act(0))]), (51, 0))
m.build('menu02.bin', 1, 0)

# ---- Menu 3: in the game, over the frozen play field (no background) ----
m = Menu([FONT])
P = one(m.panel, 6, 34, 164, 150)
m.page(0, [P, m.title(82, 40)] + m.list(70, [(80, act(0)), (9, go(2)), (81, go(3))], act(0, BACK)), (51, 80), bg=False)
m.page(1, [P, m.dyn(m.paged(0, 152, 138), 12, 40, 152, 138, id=49, idx=50), m.keys(act(3, OK) + act(4, BACK))],
       (5, 0), counters=bound(9, 10), bg=False)
m.page(2, [P, m.title(9, 40), m.line(97, 58, 2)] + m.options(80, [(16, 0, 1), (17, 1, 2), (18, 2, 3)], act(2), act(2, BACK)),
       (51, 13), [(0, 64 | 2, 1), (1, 64 | 2, 18), (2, 64 | 2, 23)], bg=False)
m.page(3, [P, m.title(83, 40)] + m.list(80, [(1, act(1)), (2, go(0))], go(0, BACK)), (51, 2), bg=False)
m.build('menu03.bin', 0, 0)

# ---- Art: blank placeholders (menufont.spr draws nothing; text comes from the host's font) ----
spr('menufont.spr', [(6, 14)])
spr('menulogo.spr', [(96, 24)], (60, 110, 200))
palette('menulogopal.bin', 16)
spr('menuships.spr', [(32, 20)] * 3, (160, 200, 255))
spr('arrows.spr', [(7, 4)] * 2, (255, 255, 255))
spr('level_select_panel.spr', [(4, 4)] * 9 + [(8, 8)] * 2 + [(4, 4)] * 4, (50, 90, 170))

# ---- Texts: "<id> <text>"; %0..%3 are filled by MenuScreen.loadText, | breaks a line, a final $ reveals ----
TEXTS = """1 Yes|2 No|3 Done|4 Unnamed|5 OK|6 |7 Play|8 High scores|9 Options|10 Help|11 Exit|12 Continue|13 Back
14 Off|15 On|16 Music|17 Sound|18 Low detail|19 Tutorial|20 Speed: fast|21 Armour: light|22 Guns: twin
23 Speed: medium|24 Armour: medium|25 Guns: spread|26 Speed: slow|27 Armour: heavy|28 Guns: laser|29 Campaign
30 Arcade 1|31 Arcade 2|32 Choose a mode|33 Arcade|34 Main menu|35 Check again|36 This mode is locked.
37 The campaign is locked.|38 New campaign|39 Exit the game?|40 Replay the last level?
41 Welcome, new pilot. Enter your name to begin the campaign.$|42 Campaign|43 Choose a world
44 Scout|45 Fighter|46 Gunship|47 A fast, light ship for pilots who dodge.|48 A balanced ship for every task.
49 A slow ship with heavy armour and a strong laser.|50 Choose your ship|51 Select|52 Up: watch the intro
54 Enter your name:|55 %0|56 Up and down: fly.|Left and right: turn.|Fire: shoot.|Soft key: pause.|Save the people from|the enemies that carry|them off.|Right: next page.|Left: page back.
57 Shoot enemies to score.|A saved person gives|a bonus at the end|of the wave.|Smart bombs destroy|all on screen.|Campaign levels earn|up to three stars.
58 A side-scrolling|space shooter.|Menus and art are|placeholders.|Right: next page.
61 World 1|62 World 2|63 World 3|64 World 4|67 %0/%1 levels done|68 %0/%1 stars|69 Level 1|70 Level 2
71 Level 3|72 Level 4|73 Level 5|74 Locked|75 Stars: %0|76 Controls|77 Scoring|78 About|79 Next|80 Resume
81 Quit|82 Paused|83 Quit to the menu?|84 Level complete|85 More|86 <|87 >|88 Start|89 %0 of %1 stars
90 Left/Right: other table|92 Turn the sound on?|95 World: %0|96 Version %0|97 Left/Right: pick, Up/Down: change
101 Pilot|134 Clear %0 to open|135 Open|167 Finish every level to open the next world.
168 Red Moon|169 Dust Belt|170 Ice Ring|171 Dark Core|176 Bronze medal|177 Silver medal|178 Gold medal
180 The next world is open!|181 The campaign is complete!|182 Retry|185 Wave #|186 Cleared|187 Bonus x|188 Game over
191 Skip|194 Welcome to training.$|195 Up and down fly the ship, left and right turn it.$|196 Top left: your lives.$
197 Top right: your smart bombs.$|198 The radar shows the whole world.$|199 Press fire to shoot.$
200 Shoot the enemies.$|201 An enemy that hits you costs a life.$|202 Save people for a bonus.$|203 Well done.$
204 A smart bomb destroys all on screen.$|205 Use one now.$|206 A wave begins.$|207 Destroy %0 enemies.$
208 Good shooting.$|209 Try that again.$|210 Now people stand on the ground.$|211 Keep moving.$|212 Destroy the %0 enemies.$
213 Well flown.$|214 You saved everyone!$|215 %0 of %1 people saved.$|216 %0 people were lost.$
217 Training complete.$|218 Now try the campaign.$|219 Try that again.$|318 Mission failed.$|319 Progress saved.$"""
lines = [t for row in TEXTS.split('\n') for t in row.split('|')]
# '|' splits the table above, so the help texts' line breaks are joined back here
texts = {}
for t in lines:
    if t.split(' ')[0].isdigit():
        last = int(t.split(' ')[0])
        texts[last] = t[len(str(last)) + 1:]
    else:
        texts[last] += '|' + t
for i in range(8):
    texts[114 + i] = texts[122 + i] = '%0'
for w, n in enumerate((2, 3, 4, 5)):  # unlock texts: briefing (showUnlock) and level done (pendingCommand 1)
    for l in range(n):
        texts[(136, 140, 146, 154)[w] + l] = 'World %d, level %d. Good luck, %%0. %%2$' % (w + 1, l + 1)
        texts[(138, 143, 150, 159)[w] + l] = 'Level %d of world %d cleared, %%0! %%2$' % (l + 1, w + 1)
base = 220
for w, n in enumerate((2, 3, 4, 5)):  # level texts (queueLevelText): intro, then per stage i 2i+1 and 2i+2
    for l in range(n):
        texts[base] = '%%0, world %d level %d: clear the zone.$' % (w + 1, l + 1)
        for i in range(3):
            texts[base + 2 * i + 1] = 'Stage %d: here they come, %%0.$' % (i + 1)
            texts[base + 2 * i + 2] = 'Stage %d cleared.$' % (i + 1)
        base += 7
write('hdr', ''.join('%d %s\n' % kv for kv in sorted(texts.items())).encode('utf-8'))
