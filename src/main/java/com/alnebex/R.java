package com.alnebex;

public final class R {
	private R() {
	}

	public static final class color {
		public static int black = 0x7f050021;
		public static int ic_launcher_background = 0x7f05006b;
		public static int primaryDarkColor = 0x7f0502de;
		public static int white = 0x7f0502f5;

		private color() {
		}
	}

	public static final class drawable {
		public static int ic_launcher_background = 0x7f0700a6;
		public static int ic_launcher_foreground = 0x7f0700a7;
		public static int ic_notification = 0x7f0700af;

		private drawable() {
		}
	}

	public static final class id {
		public static int main = 0x7f0800f6;
		public static int webView = 0x7f0801f0;

		private id() {
		}
	}

	public static final class layout {
		public static int activity_main = 0x7f0b001c;

		private layout() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0d0000;
		public static int ic_launcher_foreground = 0x7f0d0001;
		public static int ic_launcher_round = 0x7f0d0002;

		private mipmap() {
		}
	}

	public static final class string {
		public static int app_name = 0x7f10001c;
		public static int gcm_defaultSenderId = 0x7f100047;
		public static int google_api_key = 0x7f100048;
		public static int google_app_id = 0x7f100049;
		public static int google_crash_reporting_api_key = 0x7f10004a;
		public static int google_storage_bucket = 0x7f10004b;
		public static int project_id = 0x7f1000b8;

		private string() {
		}
	}

	public static final class style {
		public static int Base_Theme_MyApplication = 0x7f110078;
		public static int Theme_MyApplication = 0x7f110272;

		private style() {
		}
	}

	public static final class xml {
		public static int backup_rules = 0x7f130000;
		public static int data_extraction_rules = 0x7f130001;

		private xml() {
		}
	}
}
