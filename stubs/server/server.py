#!/usr/bin/env python3
# Stand-in for the app's company backend and for each line's own server, for tests and runs on
# this machine only (Python 3.11 standard library, state kept in memory, data from seed.json).
#
# Start:   python3 stubs/server/server.py [--port 18443] [--dir .stubs-run]
#          It makes D/key.pem, D/cert.pem and D/truststore.p12 (storepass changeit) when missing,
#          writes D/server.pid and prints "LISTO <port>" once it listens on https://127.0.0.1.
# Backend: https://localhost:PORT/app          Line servers: https://localhost:PORT/L1/local (L2, L3)
# Tests:   GET /estado (whole state as JSON), POST /reinicio (reload the seed, clear the state).
# Log in:  usuario 11111111-1, password clave123 (the app sends its md5 as "pass"); user Ana Rojas.
# Example: curl -s --cacert .stubs-run/cert.pem -d tipo=CHK -d usuario=11111111-1 \
#               -d pass=$(printf clave123 | md5sum | cut -d' ' -f1) https://localhost:18443/app
import argparse
import bisect
import datetime
import hashlib
import json
import math
import os
import shutil
import signal
import ssl
import subprocess
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
LOCK = threading.RLock()
STATE = {}
PORT = 18443
SCALE = -600000  # the app stores degrees x -600000
EARTH_R = 6371000.0
CATALOGOS = ("PERSONAS", "EQUIPOS", "CRIMEJORA", "TINCUMPLI", "TOMEJORA")


def md5(text):
    return hashlib.md5(text.encode("utf-8")).hexdigest()


# ---------------------------------------------------------------- state
def load_seed():
    """Reads seed.json (with {PORT} replaced) and builds a fresh state."""
    with open(SEED, encoding="utf-8") as fh:
        seed = json.loads(fh.read().replace("{PORT}", str(PORT)))
    today = datetime.date.today()

    def day(offset):
        return (today + datetime.timedelta(days=offset)).isoformat()

    usuarios = []
    for u in seed["usuarios"]:
        u = dict(u)
        u["pass_md5"] = md5(u.pop("password"))
        usuarios.append(u)
    compromisos = []
    for c in seed["compromisos"]:
        c = dict(c)
        c["FECHA"] = day(c.pop("DIA"))
        if c["RESULTADO"]:
            c["RESULTADO"] = dict(c["RESULTADO"], FECHA_RESULTADO=c["FECHA"] + " " + c["HFIN"] + ":00")
        compromisos.append(c)
    mensajes = []
    for m in seed["mensajes"]:
        m = dict(m)
        m["FECHA_M"] = day(m.pop("DIA")) + " " + m.pop("HORA")
        mensajes.append(m)
    return {
        "inicio": datetime.datetime.now().isoformat(timespec="seconds"),
        "usuarios": usuarios,
        "empresas": seed["empresas"],
        "compromisos": compromisos,
        "mensajes": mensajes,
        "dispositivos": {},      # imei -> CID_D
        "entregas": [],          # one row per message and device (CID_MD)
        "vs_ciudades": seed["vs_ciudades"],
        "vs_lineas": seed["vs_lineas"],
        "ciudades": seed["ciudades"],
        "lineas": seed["lineas"],
        "sugerencias": [],
    }


def reset():
    global STATE
    with LOCK:
        STATE = load_seed()


def user_by_id(id_usuario):
    return next((u for u in STATE["usuarios"] if u["id_usuario"] == id_usuario), None)


def empresa(id_empresa):
    return next((e for e in STATE["empresas"] if e["ID_EMPRESA"] == id_empresa), None)


def es_nuevo(cliente, servidor):
    """True when the client's version is empty, not a number, or older than the server's."""
    try:
        return int(cliente.strip()) < int(servidor)
    except ValueError:
        return True


# ---------------------------------------------------------------- backend (/app)
def t_chk(f):
    vacio = {"OK": False, "ERROR": "0", "EMPRESAS": [], "PERSONAS": [], "TINCUMPLI": [],
             "TOMEJORA": [], "CRIMEJORA": [], "EQUIPOS": [], "NOM": "", "ID_USUARIO": ""}
    usuario, clave = f.get("usuario", "").strip(), f.get("pass", "").strip().lower()
    if not usuario or not clave:
        return vacio
    u = next((x for x in STATE["usuarios"] if x["usuario"] == usuario), None)
    if u is None:
        return dict(vacio, ERROR="1")
    if u["pass_md5"] != clave:
        return dict(vacio, ERROR="2")
    r = dict(vacio, OK=True, ERROR="", NOM=u["nom"], ID_USUARIO=u["id_usuario"])
    for id_e in u["empresas"]:
        e = empresa(id_e)
        if e is None:
            continue
        r["EMPRESAS"].append({"ID_EMPRESA": e["ID_EMPRESA"], "NOM_EMPRESA": e["NOM_EMPRESA"]})
        for key in CATALOGOS:
            idk = "ID_" + ("PERSONA" if key == "PERSONAS" else "EQUIPO" if key == "EQUIPOS" else key)
            vistos = {x[idk] for x in r[key]}
            r[key] += [x for x in e[key] if x[idk] not in vistos]
    return r


def t_catalogo(f, key):
    u = user_by_id(f.get("id_usuario", ""))
    e = empresa(f.get("id_empresa", ""))
    if u is None or e is None or e["ID_EMPRESA"] not in u["empresas"]:
        return {"OK": False, "ERROR": "el usuario no pertenece a la empresa", key: []}
    return {"OK": True, key: e[key]}


def compromiso_row(c):
    return {"ID_COMPROMISO": c["ID_COMPROMISO"], "FPLA_COMPROMISO": c["FECHA"],
            "FINI_COMPROMISO": c["FECHA"] + " " + c["HINI"], "FFIN_COMPROMISO": c["FECHA"] + " " + c["HFIN"],
            "NOM_ACT_COMPROMISO": c["NOM_ACT_COMPROMISO"], "NOM_EQUI_COMPROMISO": c["NOM_EQUI_COMPROMISO"],
            "ID_ESTADO_COMPROMISO": c["ID_ESTADO_COMPROMISO"], "RESULTADO": c["RESULTADO"]}


def t_compromisos(f):
    u = user_by_id(f.get("id_usuario", ""))
    if u is None:
        return {"OK": False, "ERROR": "usuario desconocido", "COMPROMISOS": []}
    fecha = f.get("fecha", "").strip()
    try:
        datetime.date.fromisoformat(fecha)
    except ValueError:
        return {"OK": False, "ERROR": "fecha invalida (yyyy-MM-dd)", "COMPROMISOS": []}
    persona = f.get("id_persona", "").strip()
    if persona == "null":   # the app may send a persona not chosen yet
        persona = ""
    filas = [compromiso_row(c) for c in STATE["compromisos"]
             if persona and c["ID_PERSONA"] == persona and c["FECHA"] == fecha
             and c["ID_EMPRESA"] in u["empresas"]]
    return {"OK": True, "COMPROMISOS": filas}


def t_compromiso_resultado(f):
    c = next((x for x in STATE["compromisos"] if x["ID_COMPROMISO"] == f.get("id_compromiso", "")), None)
    if c is None:
        return {"OK": False, "ERROR": "compromiso desconocido"}
    if c["ID_ESTADO_COMPROMISO"] != "12":
        return {"OK": False, "ERROR": "el compromiso no esta pendiente"}
    opcion = f.get("id_opcion", "")
    if opcion not in ("1", "2", "3"):
        return {"OK": False, "ERROR": "id_opcion debe ser 1, 2 o 3"}
    tinc = f.get("id_tincumpli", "")
    if opcion == "2":
        ids = {t["ID_TINCUMPLI"] for t in empresa(c["ID_EMPRESA"])["TINCUMPLI"]}
        if tinc not in ids:
            return {"OK": False, "ERROR": "no cumplido requiere un id_tincumpli de la empresa"}
    c["RESULTADO"] = {"ID_OPCION": opcion, "ID_TINCUMPLI": tinc, "ID_TOMEJORA": f.get("id_tomejora", ""),
                      "ID_CRIMEJORA": f.get("id_crimejora", ""), "ID_EQUIPO": f.get("id_equipo", ""),
                      "OBSERVACION": f.get("observacion", ""), "ID_USUARIO": f.get("id_usuario", ""),
                      "FECHA_RESULTADO": datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")}
    c["ID_ESTADO_COMPROMISO"] = {"1": "13", "2": "11", "3": "10"}[opcion]
    return {"OK": True, "ID_COMPROMISO": c["ID_COMPROMISO"], "ID_ESTADO_COMPROMISO": c["ID_ESTADO_COMPROMISO"]}


def scaled(deg):
    return int(round(deg * SCALE))


def t_ciudades_lineas(f):
    ciudades = [{"CID_CIUDAD": c["CID_CIUDAD"], "NOMBRE_CIUDAD": c["NOMBRE_CIUDAD"], "ESTADO_CIUDAD": "true",
                 # app test: ilat1 >= lat >= ilat2 and ilon1 <= lon <= ilon2, with lat = (long)(deg*600000)*-1
                 "ILAT1": math.ceil(c["LAT_MIN"] * SCALE), "ILON1": math.floor(c["LON_MAX"] * SCALE),
                 "ILAT2": math.floor(c["LAT_MAX"] * SCALE), "ILON2": math.ceil(c["LON_MIN"] * SCALE),
                 "URL_MAP_INSIDE": c["URL_MAP_INSIDE"]} for c in STATE["ciudades"]]
    lineas = [{"VPUERTO_LINEA": l["VPUERTO_LINEA"], "NOMBRE_LINEA": l["NOMBRE_LINEA"], "ESTADO_LINEA": "true",
               "COLOR_LINEA": l["COLOR_LINEA"], "CID_CIUDAD": l["CID_CIUDAD"], "VISIBLETR_LINEA": "true",
               "DOSMAQ": l["DOSMAQ"], "SERVIDOR_LINEA": l["SERVIDOR_LINEA"], "DATO_LINEA": l["DATO_LINEA"]}
              for l in STATE["lineas"]]
    nc = es_nuevo(f.get("vsciu", ""), STATE["vs_ciudades"])
    nl = es_nuevo(f.get("vslin", ""), STATE["vs_lineas"])
    return {"OK": True,
            "CIUDADES": {"NEW": nc, "VS": STATE["vs_ciudades"], "DATA": ciudades if nc else []},
            "LINEAS": {"NEW": nl, "VS": STATE["vs_lineas"], "DATA": lineas if nl else []}}


def dispositivo(imei):
    """CID_D of this device; a new device gets one delivery row (CID_MD) per message."""
    if imei not in STATE["dispositivos"]:
        cid_d = str(len(STATE["dispositivos"]) + 1)
        STATE["dispositivos"][imei] = cid_d
        for m in STATE["mensajes"]:
            STATE["entregas"].append({"CID_MD": str(len(STATE["entregas"]) + 1), "CID_M": m["CID_M"],
                                      "CID_D": cid_d, "RECIBIDO": False, "LEIDO": False, "ELIMINADO": False})
    return STATE["dispositivos"][imei]


def t_mensajes(f):
    vsmen, imei = f.get("vsmen", ""), f.get("imei", "")
    if imei == "":
        return {"OK": True, "TOKEN_BAD": True, "DATA": [], "VS": vsmen}
    try:
        desde = int(vsmen)
    except ValueError:
        desde = -1
    cid_d = dispositivo(imei)
    mensajes = {m["CID_M"]: m for m in STATE["mensajes"]}
    data, vs = [], None
    for e in STATE["entregas"]:
        m = mensajes[e["CID_M"]]
        if e["CID_D"] != cid_d or e["ELIMINADO"] or (desde != -1 and m["VS"] <= desde):
            continue
        data.append({"CID_MD": e["CID_MD"], "CID_M": e["CID_M"], "CID_D": cid_d,
                     "LEIDO_M": "true" if e["LEIDO"] else "false", "TITULO_M": m["TITULO_M"],
                     "SUBTITULO_M": m["SUBTITULO_M"], "CUERPO_M": m["CUERPO_M"], "FECHA_M": m["FECHA_M"]})
        vs = m["VS"] if vs is None else max(vs, m["VS"])
    return {"OK": True, "TOKEN_BAD": False, "DATA": data, "VS": vsmen if vs is None else str(vs)}


def t_marcar(f, campo):
    ids = [x.strip() for x in f.get("idsMsn", "").split(",") if x.strip()]
    por_id = {e["CID_MD"]: e for e in STATE["entregas"]}
    desconocidos = [x for x in ids if x not in por_id]
    if not ids or desconocidos:
        return {"OK": False, "ERROR": "ids desconocidos: " + ",".join(desconocidos) if ids else "sin ids"}
    for x in ids:
        por_id[x][campo] = True
    return {"OK": True}


APP = {
    "CHK": t_chk,
    "COMPROMISOS": t_compromisos,
    "COMPROMISO_RESULTADO": t_compromiso_resultado,
    "CIUDADES_LINEAS": t_ciudades_lineas,
    "MENSAJES": t_mensajes,
    "MENSAJES_RECIBIDOS": lambda f: t_marcar(f, "RECIBIDO"),
    "MENSAJES_LEIDOS": lambda f: t_marcar(f, "LEIDO"),
    "MENSAJES_ELIMINADOS": lambda f: t_marcar(f, "ELIMINADO"),
}
for _k in CATALOGOS:
    APP[_k] = (lambda key: lambda f: t_catalogo(f, key))(_k)


# ---------------------------------------------------------------- geometry
def haversine(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * EARTH_R * math.asin(math.sqrt(h))


def bearing(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    y = math.sin(lo2 - lo1) * math.cos(la2)
    x = math.cos(la1) * math.sin(la2) - math.sin(la1) * math.cos(la2) * math.cos(lo2 - lo1)
    return int(round(math.degrees(math.atan2(y, x)))) % 360


def geometria(rec):
    """Closed polyline (back to the first point) and cumulative metres at each vertex."""
    pts = [tuple(p) for p in rec["puntos"]]
    if pts[-1] != pts[0]:
        pts.append(pts[0])
    cum = [0.0]
    for a, b in zip(pts, pts[1:]):
        cum.append(cum[-1] + haversine(a, b))
    return pts, cum


def proyectar(p, pts, cum):
    """Metres along the route of the route point nearest to p."""
    best = (float("inf"), 0.0)
    k = math.cos(math.radians(p[0]))
    for i, (a, b) in enumerate(zip(pts, pts[1:])):
        ax, ay, bx, by, px, py = a[1] * k, a[0], b[1] * k, b[0], p[1] * k, p[0]
        dx, dy = bx - ax, by - ay
        t = 0.0 if dx == dy == 0 else max(0.0, min(1.0, ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy)))
        d = (ax + t * dx - px) ** 2 + (ay + t * dy - py) ** 2
        if d < best[0]:
            best = (d, cum[i] + t * (cum[i + 1] - cum[i]))
    return best[1]


def bus_estado(var, bus, now):
    """Where a bus is now: (offset + speed x now) modulo the route length."""
    rec = var["recorrido"]
    pts, cum = geometria(rec)
    largo, vel = cum[-1], bus["VEL_KMH"] / 3.6
    s = (bus["OFFSET_M"] + vel * now) % largo
    i = min(bisect.bisect_right(cum, s) - 1, len(pts) - 2)
    seg = cum[i + 1] - cum[i]
    t = (s - cum[i]) / seg if seg else 0.0
    a, b = pts[i], pts[i + 1]
    return {"lat": a[0] + t * (b[0] - a[0]), "lon": a[1] + t * (b[1] - a[1]), "s": s, "largo": largo,
            "vel": vel, "angulo": bearing(a, b), "pts": pts, "cum": cum,
            "sentido": "1" if s < cum[rec["IDA_HASTA"]] else "2"}


def fmt_dist(m):
    return "%d m" % (int(round(m / 10.0)) * 10) if m < 1000 else "%.1f km" % (m / 1000.0)


def fmt_tiempo(seg):
    return "%d min" % int(math.ceil(seg / 60.0))


def punto(f):
    try:
        return float(f["lat"]), float(f["lon"])
    except (KeyError, ValueError):
        return None


def bus_row(var, bus, now, p):
    e = bus_estado(var, bus, now)
    tiempo = distancia = "--"
    if p is not None:
        d = haversine(p, (e["lat"], e["lon"]))
        tiempo, distancia = fmt_tiempo(d / e["vel"]), fmt_dist(d)
    return {"INUMERO": bus["INUMERO"], "LAT": "%.6f" % e["lat"], "LON": "%.6f" % e["lon"],
            "VELOCIDAD": str(bus["VEL_KMH"]), "TIEMPO": tiempo, "DISTANCIA": distancia,
            "DETENIDO": False, "TDETENCION": "", "ANGULO": e["angulo"], "SENTIDO": e["sentido"],
            "CVARIANTE": var["CID_V"], "CRECORRIDO": var["recorrido"]["CID_R"],
            "CTIPOMAQACC": bus["CTIPOMAQACC"]}


def infos(variantes, now, p):
    """Per variant and sentido: time and distance of the nearest bus to p ("--" without p)."""
    out = []
    for var in variantes:
        if not var["maquinas"]:
            continue
        estados = [bus_estado(var, b, now) for b in var["maquinas"]]
        for sentido in ("1", "2"):
            tiempo = distancia = "--"
            cand = [e for e in estados if e["sentido"] == sentido]
            if p is not None and cand:
                d, e = min(((haversine(p, (e["lat"], e["lon"])), e) for e in cand), key=lambda x: x[0])
                tiempo, distancia = fmt_tiempo(d / e["vel"]), fmt_dist(d)
            out.append({"CVARIANTE": var["CID_V"], "SENTIDO": sentido, "TIEMPO": tiempo, "DISTANCIA": distancia})
    return out


# ---------------------------------------------------------------- line servers (/<linea>/local)
def t_variantes_recorridos(linea, f):
    if f.get("solo_rs", "") == "true":
        var = next((v for v in linea["variantes"] if v["CID_V"] == f.get("cvariante", "")), None)
        if var is None:
            return {"OK": False, "ERROR": "cvariante desconocida", "DATA": {}}
        nuevo = es_nuevo(f.get("vs_rs_rp", ""), linea["VS_RS"])
        rec = var["recorrido"]
        puntos = [{"CID_RS": str(i + 1), "CID_R": rec["CID_R"], "ILAT_RS": str(scaled(la)), "ILON_RS": str(scaled(lo))}
                  for i, (la, lo) in enumerate(rec["puntos"])]
        crs = [{"CRECORRIDO": rec["CID_R"], "CRS": str(rec["IDA_HASTA"] + 1)}]
        return {"OK": True, "DATA": {"RS": {"DATA": puntos if nuevo else [], "CRS_RS": crs if nuevo else [],
                                            "NEW": nuevo, "VS": linea["VS_RS"]}}}
    nv = es_nuevo(f.get("vs_variante", ""), linea["VS_VARIANTE"])
    nr = es_nuevo(f.get("vs_recorrido", ""), linea["VS_RECORRIDO"])
    vs = linea["variantes"]
    variantes = [{"CID_V": v["CID_V"], "NOMBRE_V": v["NOMBRE_V"], "COLOR_V": v["COLOR_V"]} for v in vs]
    sentidos = [{"CID_V": v["CID_V"], "NOMBRE_S": v[k.upper()], "VALOR_S": k} for v in vs for k in ("ida", "vuelta")]
    recorridos = [{"CID_V": v["CID_V"], "CID_R": v["recorrido"]["CID_R"], "VDIAS_R": v["recorrido"]["VDIAS"],
                   "TDESDE_R": str(v["recorrido"]["TDESDE"]), "THASTA_R": str(v["recorrido"]["THASTA"]),
                   "TIPO_D_VAR": v["recorrido"]["TIPO_D_VAR"]} for v in vs]
    return {"OK": True, "DATA": {
        "VARIANTES": {"DATA_VARIANTES": variantes if nv else [], "DATA_SENTIDOS": sentidos if nv else [],
                      "NEW": nv, "VS": linea["VS_VARIANTE"]},
        "RECORRIDOS": {"DATA": recorridos if nr else [], "NEW": nr, "VS": linea["VS_RECORRIDO"]},
        "RS": {"DATA": [], "CRS_RS": [], "NEW": False, "VS": linea["VS_RS"]}}}


def t_data(linea, f):
    now = time.time()
    p = punto(f)
    if f.get("iti", "") == "true":
        return itinerario(linea, f.get("inumero", ""), now)
    if f.get("recstatus", "") == "true":
        con_buses = [v for v in linea["variantes"] if v["maquinas"]]
        if not con_buses:
            return {"OK": True, "DATA": "[]"}
        maqs = [bus_row(v, b, now, p) for v in con_buses for b in v["maquinas"]]
        return {"OK": True, "DATA": {"INFOS": infos(con_buses, now, p), "MAQS": maqs}}
    if "cvars" in f:
        pedidas = {x.strip() for x in f["cvars"].split(",") if x.strip()}
        vs = [v for v in linea["variantes"] if v["CID_V"] in pedidas]
        maqs = [bus_row(v, b, now, p) for v in vs for b in v["maquinas"]]
        if f.get("sentido", "") in ("1", "2"):
            maqs = [m for m in maqs if m["SENTIDO"] == f["sentido"]]
        return {"OK": True, "DATA": {"MSI": ",".join(m["INUMERO"] for m in maqs),
                                     "INFOS": infos(vs, now, p), "MAQS": maqs}}
    return {"OK": False, "ERROR": "0"}


def itinerario(linea, inumero, now):
    """When the bus will pass each control point of its route, or the text "0" if unknown."""
    for var in linea["variantes"]:
        for bus in var["maquinas"]:
            if bus["INUMERO"] != inumero:
                continue
            e = bus_estado(var, bus, now)
            corte = e["cum"][var["recorrido"]["IDA_HASTA"]]
            filas = []
            for c in var["controles"]:
                sc = proyectar((c["lat"], c["lon"]), e["pts"], e["cum"])
                llega = now + ((sc - e["s"]) % e["largo"]) / e["vel"]
                filas.append({"fmarcada_programada_s": datetime.datetime.fromtimestamp(llega).strftime("%H:%M"),
                              "nombre_control": c["nombre"], "latm": "%.6f" % c["lat"], "lonm": "%.6f" % c["lon"],
                              "sentido": "1" if sc < corte else "2"})
            return {"OK": True, "DATA": filas}
    return "0"


def t_sug(linea, f):
    nombre, sugerencia = f.get("nombre", "").strip(), f.get("sugerencia", "").strip()
    if len(nombre) < 3 or len(sugerencia) < 10:
        return {"OK": False, "ERROR": "nombre (3+) y sugerencia (10+ caracteres) son obligatorios"}
    STATE["sugerencias"].append({"LINEA": linea["VPUERTO_LINEA"], "IMEI": f.get("imei", ""),
                                 "CVARIANTE": f.get("cvariante", ""), "NOMBRE": nombre, "SUGERENCIA": sugerencia,
                                 "CORREO": f.get("correo", ""), "MAQUINA": f.get("maquina", ""),
                                 "FECHA": datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")})
    return {"OK": True}


LINEA = {"VARIANTES_RECORRIDOS": t_variantes_recorridos, "DATA": t_data, "SUG": t_sug}


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    tipo = "-"

    def responder(self, code, cuerpo):
        texto = cuerpo if isinstance(cuerpo, str) else json.dumps(cuerpo, ensure_ascii=False)
        data = texto.encode("utf-8")
        self.send_response(code)
        tipo = "text/plain" if isinstance(cuerpo, str) else "application/json"
        self.send_header("Content-Type", tipo + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.tipo = "-"
        if self.path.split("?")[0] == "/estado":
            with LOCK:
                copia = json.loads(json.dumps(STATE))
            return self.responder(200, copia)
        self.responder(404, {"OK": False, "ERROR": "0"})

    def do_POST(self):
        largo = int(self.headers.get("Content-Length") or 0)
        cuerpo = self.rfile.read(largo).decode("utf-8", "replace") if largo else ""
        form = {k: v[0] for k, v in urllib.parse.parse_qs(cuerpo, keep_blank_values=True).items()}
        self.tipo = form.get("tipo", "")
        ruta = self.path.split("?")[0].strip("/").split("/")
        try:
            code, respuesta = self.despachar(ruta, form)
        except Exception as exc:  # a bug must still answer JSON
            sys.stderr.write("error: %r\n" % exc)
            code, respuesta = 500, {"OK": False, "ERROR": "0"}
        self.responder(code, respuesta)

    def despachar(self, ruta, form):
        with LOCK:
            if ruta == ["reinicio"]:
                reset()
                return 200, {"OK": True}
            if ruta == ["app"]:
                fn = APP.get(self.tipo)
                return 200, (fn(form) if fn else {"OK": False, "ERROR": "0"})
            if len(ruta) == 2 and ruta[1] == "local":
                linea = next((l for l in STATE["lineas"] if l["VPUERTO_LINEA"] == ruta[0]), None)
                fn = LINEA.get(self.tipo)
                if linea is not None:
                    return 200, (fn(linea, form) if fn else {"OK": False, "ERROR": "0"})
        return 404, {"OK": False, "ERROR": "0"}

    def log_request(self, code="-", size="-"):
        sys.stderr.write("%s %s %s tipo=%s -> %s\n" % (time.strftime("%H:%M:%S"), self.command,
                                                       self.path, self.tipo or "-", code))

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), fmt % args))


def certificados(d):
    os.makedirs(d, exist_ok=True)
    key, cert, store = (os.path.join(d, n) for n in ("key.pem", "cert.pem", "truststore.p12"))
    if not (os.path.exists(key) and os.path.exists(cert)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.exists(store):
        if shutil.which("keytool"):
            subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                            "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                           check=True, capture_output=True)
        else:
            sys.stderr.write("keytool not found: no %s made\n" % store)
    return key, cert


def main():
    global PORT
    ap = argparse.ArgumentParser(description="Stand-in backend and line servers (HTTPS).")
    ap.add_argument("--port", type=int, default=18443)
    ap.add_argument("--dir", default=".stubs-run")
    args = ap.parse_args()
    PORT = args.port
    d = os.path.abspath(args.dir)
    key, cert = certificados(d)
    reset()
    httpd = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    httpd.daemon_threads = True
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    # handshake in the request thread, so one stalled client does not block accept()
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    pidfile = os.path.join(d, "server.pid")
    with open(pidfile, "w") as fh:
        fh.write(str(os.getpid()))
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print("LISTO %d" % PORT, flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()
        if os.path.exists(pidfile):
            os.remove(pidfile)


if __name__ == "__main__":
    main()
