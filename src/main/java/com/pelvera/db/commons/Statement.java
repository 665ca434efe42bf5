package com.pelvera.db.commons;

/**
 * 
 * Sentencia SQL para utilizar con una conexión genérica
 * 
 */
public interface Statement {
	
	/**
	 * Ejecuta una sentencia que no devuelva resultados
	 * @param strSql Sentencia SQL
	 * @return El resultado de la ejecución
	 * @throws Exception Error en caso de que se produzca durante la ejecución
	 */
	public int executeUpdate(String strSql) throws Exception;
	
	/**
	 * Ejecuta una sentencia con resultados
	 * @param strSql Sentencia SQL
	 * @param Direction Dirección del cursor
	 * @return Un cursor de resultados
	 * @throws Exception Error en caso de que se produzca durante la ejecución
	 */
	public ResultSet executeQuery(String strSql, int Direction) throws Exception;
	
	/**
	 * Ejecuta una sentencia que pueda devolver o no resultados
	 * @param strSql Sentencia SQL
	 * @return El resultado de la ejecución
	 * @throws Exception Error en caso de que se produzca durante la ejecución
	 */
	public Object execute(String strSql) throws Exception;
	
	/**
	 * Cierra la sentencia
	 * @throws Exception Error en caso de que se produzca durante el cierre
	 */
	public void close() throws Exception;
	
	/**
	 * Establece un monitor de registros
	 * @param recordsListener Monitor de registros
	 */
	public void setRecordListener(RecordListener recordsListener);
	
}
