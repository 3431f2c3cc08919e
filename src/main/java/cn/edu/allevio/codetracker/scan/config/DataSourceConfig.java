/*
 * Builds the persistence and HTTP-client beans from spring.datasource.* properties. The bound
 * properties produce one DataSource, and Spring passes that same bean into both the MyBatis
 * session factory and the transaction manager. Because of that, transactions the manager opens
 * cover the connections the mappers use. The mapper interfaces come from the scanned package, and
 * their SQL comes from the XML files loaded here.
 */
package cn.edu.allevio.codetracker.scan.config;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.web.client.RestTemplate;

/**
 * The DataSource (spring.datasource.*), MyBatis with the mapper XML under mapper/, the transaction
 * manager and the RestTemplate; the application leaves them out of auto-configuration.
 */
@Configuration
@MapperScan("cn.edu.allevio.codetracker.scan.mapper")
public class DataSourceConfig {

    @Bean
    @ConfigurationProperties("spring.datasource")
    public DataSourceProperties dataSourceProperties() {
        return new DataSourceProperties();
    }

    @Bean
    public DataSource dataSource(DataSourceProperties properties) {
        // Builds the pool from the bound url, username, password and driver settings.
        return properties.initializeDataSourceBuilder().build();
    }

    @Bean
    public SqlSessionFactory sqlSessionFactory(DataSource dataSource) throws Exception {
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        // A missing or unreadable mapper location raises IOException from getResources, which is
        // why the method declares throws Exception.
        factory.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mapper/*.xml"));
        org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration();
        // Lets a column such as repo_uuid fill a property repoUuid without a result map.
        configuration.setMapUnderscoreToCamelCase(true);
        factory.setConfiguration(configuration);
        return factory.getObject();
    }

    @Bean
    public DataSourceTransactionManager transactionManager(DataSource dataSource) {
        // Shares the DataSource bean with sqlSessionFactory, so both work on the same connection.
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
