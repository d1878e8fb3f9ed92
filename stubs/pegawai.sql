-- Stand-in for the pegawai table of the Kertaskerja database, which this provider reads and does not own:
-- only the columns the provider reads.
CREATE TABLE pegawai (
    nip VARCHAR(30) PRIMARY KEY,
    nama_pegawai VARCHAR(255),
    kode_opd VARCHAR(50),
    status_pegawai VARCHAR(50),
    password_hash VARCHAR(100)
);
