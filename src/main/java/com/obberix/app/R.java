package com.obberix.app;

public final class R {
  private R() {}

  public static final class color {
    public static int azul_obberix = 0x7f030002;

    private color() {}
  }

  public static final class drawable {
    public static int arranque_simbolo = 0x7f050000;

    public static int banco_bancolombia = 0x7f050001;

    public static int banco_bbva = 0x7f050002;

    public static int banco_nequi = 0x7f050003;

    public static int banco_rappi = 0x7f050004;

    public static int entidad_banco_bogota = 0x7f050005;

    public static int entidad_bancolombia = 0x7f050006;

    public static int entidad_bbva = 0x7f050007;

    public static int entidad_caja_social = 0x7f050008;

    public static int entidad_dale = 0x7f050009;

    public static int entidad_daviplata = 0x7f05000a;

    public static int entidad_davivienda = 0x7f05000b;

    public static int entidad_nequi = 0x7f05000c;

    public static int ic_ajustes = 0x7f05000d;

    public static int ic_inicio = 0x7f050014;

    public static int ic_launcher_background = 0x7f050015;

    public static int ic_launcher_foreground = 0x7f050016;

    public static int ic_movimientos = 0x7f050017;

    public static int ic_negocios = 0x7f050018;

    public static int ic_whatsapp = 0x7f050019;

    public static int ilustracion_primer_negocio = 0x7f05001a;

    public static int logo_obberix = 0x7f05001b;

    public static int logo_obberix_blanco = 0x7f05001c;

    public static int logo_obberix_mono_blanco = 0x7f05001d;

    public static int nequi_app_nequi_negocios = 0x7f05001e;

    public static int nequi_codigo_confirmacion = 0x7f05001f;

    public static int nequi_crear_11_llave_pendiente = 0x7f050020;

    public static int nequi_crear_1_beneficios = 0x7f050021;

    public static int nequi_crear_3_info_llena = 0x7f050022;

    public static int nequi_crear_4_correo = 0x7f050023;

    public static int nequi_crear_6_direccion = 0x7f050024;

    public static int nequi_crear_8_perfil_creado = 0x7f050025;

    public static int nequi_crear_9_llaves_negocio = 0x7f050026;

    public static int nequi_inicio_nequi = 0x7f050027;

    public static int nequi_notificaciones_1_confirma = 0x7f050028;

    public static int nequi_notificaciones_2_registro_celular = 0x7f050029;

    public static int nequi_qr_negocios_activo = 0x7f05002a;

    public static int nequi_sin_llaves_ni_qr = 0x7f05002b;

    public static int simbolo_obberix = 0x7f050039;

    private drawable() {}
  }

  public static final class font {
    public static int figtree_black = 0x7f060000;

    public static int figtree_bold = 0x7f060001;

    public static int figtree_extrabold = 0x7f060002;

    public static int figtree_medium = 0x7f060003;

    public static int figtree_regular = 0x7f060004;

    public static int figtree_semibold = 0x7f060005;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int mensaje_obberix = 0x7f0b0000;

    public static int pago_alcancia = 0x7f0b0001;

    public static int pago_billetes = 0x7f0b0002;

    public static int pago_caja = 0x7f0b0003;

    public static int pago_caja_antigua = 0x7f0b0004;

    public static int pago_caja_monedas = 0x7f0b0005;

    public static int pago_campanitas = 0x7f0b0006;

    public static int pago_datafono = 0x7f0b0007;

    public static int pago_lluvia = 0x7f0b0008;

    public static int pago_marimba = 0x7f0b0009;

    public static int pago_monedero = 0x7f0b000a;

    public static int pago_mostrador = 0x7f0b000b;

    public static int pago_una_moneda = 0x7f0b000c;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0c0003;

    private string() {}
  }

  public static final class style {
    public static int Theme_ObbeRix = 0x7f0d0009;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0001;

    public static int network_security_config = 0x7f0f0002;

    public static int rutas_archivos = 0x7f0f0003;

    private xml() {}
  }
}
